/*
 * Stand-in for the version service that CheckVersionUtil.VERSION_INFO_URL names, which can't be had
 * here. An HTTP server on a loopback port: POST /mobile/version/info reads the JSON body, takes its
 * clientType and answers the current release for that platform from a data file (stubs/versions.json
 * in the start), in the envelope that CommonAsyncHttpClient reads. A platform with no release gets a
 * non-zero resultCode; a data file that can't be read or parsed gets HTTP 500 with a plain body.
 */
package versionservice;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class VersionServer {

	public static final String PATH = "/mobile/version/info";

	private final HttpServer server;
	private final File dataFile;
	private volatile String lastRequest;

	public VersionServer(File dataFile) throws IOException {
		this.dataFile = dataFile;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(PATH, this::answer);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	/** The body of the last request that reached the server, or null. */
	public String lastRequest() {
		return lastRequest;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			lastRequest = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String clientType = JsonParser.parseString(lastRequest).getAsJsonObject()
					.get("clientType").getAsString();
			JsonObject releases = JsonParser.parseString(
					new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
			JsonObject envelope = new JsonObject();
			if (releases.has(clientType)) {
				JsonObject version = new JsonObject();
				version.add("versionInfo", releases.get(clientType));
				envelope.addProperty("resultCode", 0);
				envelope.addProperty("resultMsg", "ok");
				envelope.add("resultData", version);
			} else {
				envelope.addProperty("resultCode", 1);
				envelope.addProperty("resultMsg", "no release for " + clientType);
				envelope.add("resultData", JsonNull.INSTANCE);
			}
			body = envelope.toString();
		} catch (IOException | RuntimeException e) {
			status = 500;
			body = "version service error: " + e;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", (status == 200 ? "application/json" : "text/plain") + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
