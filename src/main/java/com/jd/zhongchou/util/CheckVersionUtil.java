/*
 * Fetches the latest client version description from a server and, when it differs from the
 * installed app version, shows an update dialog that cannot be dismissed by back or outside taps.
 * startCheckVersionHttp sends the request through getNewVersionInfo and compares versions in the
 * success callback. It then hands the response to showUpdateDialog, whose update button opens the
 * server-supplied link.
 */
package com.jd.zhongchou.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.jd.zhongchou.http.ClientVersionRequestParam;
import com.jd.zhongchou.http.CommonAsyncHttpClient;
import com.jd.zhongchou.http.GetDataListener;
import com.jd.zhongchou.http.Version;

public class CheckVersionUtil {

    private static String BASE_URL = "https://gateway.example";
    /**
     * Computed once when the class loads, so reassigning BASE_URL afterwards does not change this
     * URL.
     */
    public static String VERSION_INFO_URL = BASE_URL+"/mobile/version/info";

    public static void getNewVersionInfo(Context context, GetDataListener<?> getDataListener) {
        ClientVersionRequestParam clientVersionRequestParam = new ClientVersionRequestParam();
        clientVersionRequestParam.clientType = "android";
        CommonAsyncHttpClient common = new CommonAsyncHttpClient(false);
        // The request body sets only the client type; the response is parsed as Version and passed
        // to the given listener.
        common.postBtServer(context, VERSION_INFO_URL, clientVersionRequestParam, getDataListener, Version.class, false, false);
    }

    public static void startCheckVersionHttp(final Context context) {
        getNewVersionInfo(context, new GetDataListener<Version>() {

            @Override
            public void onSuccess(int responseCode, String msg,
                    Version obj) {
                super.onSuccess(responseCode, msg, obj);
                try {
                    // Looks up the installed versionName by a fixed package name; if that package
                    // is not found, the exception below is caught and no dialog is shown.
                    String nowVersion = context.getPackageManager().getPackageInfo(
                            "com.jd.zhongchou", 0).versionName;
                    // A dialog appears whenever the server version string differs from the
                    // installed versionName, whether it is newer or older. A null response, or one
                    // without a version, shows nothing.
                    if (obj != null && obj.versionInfo != null && obj.versionInfo.version != null
                            && !obj.versionInfo.version.equals(nowVersion)) {
                        showUpdateDialog(context, obj);
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String message) {
                // Failures go only to the base listener; no dialog or retry follows.
                super.onFailure(throwable, message);

            }

        });
    }

    protected static void showUpdateDialog(final Context context, final Version obj) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        // A null or empty title falls back to the built-in default title, and the message below
        // follows the same rule.
        if (obj.versionInfo.title != null && !obj.versionInfo.title.equals("")) {
            alert.setTitle(obj.versionInfo.title);
        } else {
            alert.setTitle("软件升级");
        }
        if (obj.versionInfo.content != null && !obj.versionInfo.content.equals("")) {
            // Turns each literal backslash-n pair in the server text into a real line break, so
            // text sent as a, backslash, n, b shows "a" and "b" on two lines.
            alert.setMessage(obj.versionInfo.content.replace("\\n", "\n"));
        } else {
            alert.setMessage("发现新版本,建议立即更新使用.");
        }

        alert.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the server-supplied link with whatever activity handles ACTION_VIEW for
                // that URI.
                Uri uri = Uri.parse(obj.versionInfo.url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }
        });

        // fixInfo "1" marks a forced update: no cancel button
        if (obj.versionInfo.fixInfo == null || !obj.versionInfo.fixInfo.equals("1")) {
            alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        // Back presses and outside touches do not close the dialog, so when the cancel button is
        // left out, the update button is the only way to leave it.
        alert.setCancelable(false);
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }
}
