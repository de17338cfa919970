/*
 * Sends JSON POST requests and turns the server's resultCode/resultMsg/resultData reply into
 * GetDataListener callbacks. The listener overloads set the device ID on the parameter and fail at
 * once when there is no network. Otherwise they wrap the listener in a JsonHttpResponseHandler
 * that parses resultData with Gson into the given class, then send the serialized parameter
 * through the plain overload. Each handler stays in the static RUNNING set from submission until
 * its onFinish. Failures also show a toast unless the client was built with isShowToast false.
 */
package com.jd.zhongchou.http;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jd.zhongchou.R;
import com.jd.zhongchou.util.DeviceInfoUtil;
import com.jd.zhongchou.util.JDLog;
import com.jd.zhongchou.util.JDToast;
import com.jd.zhongchou.util.NetUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonAsyncHttpClient extends AsyncHttpClient {
	
	/**
	 * Any other resultCode goes to the listener's four-argument onFailure.
	 */
	private static final int RESULT_CODE_SUCCESS = 0;   // 服务器返回成功的标志
	private boolean isShowToast = true;  // 是否显示异常错误
	// loopj只以弱引用持有回调，请求结束前在此保留，以免被回收后回调丢失
	private static final Set<AsyncHttpResponseHandler> RUNNING = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());
	
	public  RequestParam Param;	
	public GetDataListener<?> Listener;
	public	String Url		= "";
	Object Class;

	public CommonAsyncHttpClient(){
		
	}
	
	public CommonAsyncHttpClient(boolean isShowToast){
		this.isShowToast = isShowToast;
	}
	
	/**
	 * The body is the Gson JSON of param; a null param gives a null entity from getEntity.
	 */
	public void postBtServer(Context context, String url,RequestParam param, AsyncHttpResponseHandler responseHandler) {
		try {
			post(context, url, getEntity(param),
						"application/json; charset=UTF-8", responseHandler);
		} catch (UnsupportedEncodingException e) {

		}
	
	}
	
	/**
	 * The same as above, but for a ReqData envelope.
	 */
	public void postBtServer(Context context, String url,ReqData param, AsyncHttpResponseHandler responseHandler) {
		try {
			post(
					context,
					url,
					getEntity(param),
						"application/json; charset=UTF-8", responseHandler);
		} catch (UnsupportedEncodingException e) {

		}
	
	}
	public <T>  void postBtServer(Context context, String url,RequestParam param, GetDataListener<?> listener, T clazz,boolean isCache) {
		postBtServer(context, url, param , listener , clazz , isCache , false);
	}
	
	public <T> void postBtServer(final Context context, String url,final RequestParam param, final GetDataListener listener, final T clazz,boolean isCache,final boolean isEncrypt) {
		
		// deviceId is overwritten on every call; a null param skips this step.
		if(param != null){
			final DeviceInfo deviceInfo = DeviceInfoUtil.getDeviceInfo(context);
			param.deviceId = deviceInfo.getDeviceID();
		}
		
		boolean isConnected = NetUtils.checkNetWork(context);
		// Without a network, the listener gets onFailure with a "No Network" exception and never
		// gets onStart or onFinish, because no request is made.
		if(!isConnected){
			listener.onFailure(new Exception("No Network"), null);
			showToast(context, context.getString(R.string.error_net_unconnect));
			return;
		}
		JsonHttpResponseHandler resultHandler = new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				listener.onStart();
			};

			@Override
			public void onFinish() {
				// Removed before the listener runs, so the handler leaves the set whatever the
				// outcome.
				RUNNING.remove(this);
				listener.onFinish();
			};

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				try {

					// If any of the three keys is missing, a JSONException is thrown and handled
					// below, even when the code means an error.
					int errorCode = response.getInt("resultCode");
					String msg = response.getString("resultMsg");
					String jsonData = response.getString("resultData");

					// GSON的使用
					if(jsonData != null){

						JDLog.d("Data", "服务器返回Json --> " +jsonData);

					}
					Object data = null;// 返回数据的实体类
					try {
						Gson gson = new Gson();
						// A parse failure ends the request only when resultCode is 0. For example,
						// resultCode 5 with unparsable data keeps data null and still reaches
						// onFailure(context, null, 5, msg).
						data = gson.fromJson(jsonData, (Class<T>) clazz);
					} catch (Exception e) {
						e.printStackTrace();
						if (errorCode == RESULT_CODE_SUCCESS) {
							listener.onFailure(e, jsonData);
							return;
						}
					}
					// {"resultCode":0,...} gives onSuccess(0, msg, data), with data already parsed
					// into the given class.
					if (errorCode == RESULT_CODE_SUCCESS) {
						listener.onSuccess(errorCode, msg, data);
					} else {
						// By default GetDataListener forwards this to onFailure(null, msg).
						listener.onFailure(context, null, errorCode, msg);
					}

				} catch (JSONException e) {

					listener.onFailure(e, "JSONException");
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				// 没有返回内容（如超时）或返回JSON的失败会回调到这里，交给下面统一处理
				onFailure(e, errorResponse == null ? null : errorResponse.toString());
				
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				listener.onFailure(error, content);
				// Connect and socket timeouts get the timeout message; every other error gets the
				// general network message.
				if (error instanceof ConnectTimeoutException || error instanceof SocketTimeoutException) {
					showToast(context, context.getString(R.string.error_timeout));
				} else {
					showToast(context, context.getString(R.string.error_network));
				}
			}
		};
		// Added before submission so the handler stays referenced until onFinish removes it.
		RUNNING.add(resultHandler);
	    postBtServer(context,  url, param, resultHandler);
	}
	private void showToast(Context context,String msg){
		// Set only by the constructor; listener callbacks still run when toasts are off.
		if(isShowToast){
			JDToast.showText(context, msg, Toast.LENGTH_SHORT);
		}
	}

	public <T> void postBtServer(Context context, String url, RequestParam param, GetDataListener listener,T clazz){
		// Sends with isCache false.
		postBtServer(context, url, param, listener, clazz, false);
	}
	
	/**
	 * Gson serializes the object's fields as UTF-8 JSON; a null object returns a null entity.
	 */
	protected <T> HttpEntity getEntity(T object)
			throws UnsupportedEncodingException {
		HttpEntity entity = null;
		if(object != null) {
			Gson gson = new Gson();
			String jsonParamString = gson.toJson(object);
			entity = new StringEntity(jsonParamString, "UTF-8");
		}
		return entity;
	}
}
