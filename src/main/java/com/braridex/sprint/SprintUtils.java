/*
 * Shared helpers for the sprint screen: they check HTTP responses, report the end of a sprint to
 * the server, post the generic error dialog and escape message text. The alert helpers post to the
 * given Handler, so callers on worker threads can use them.
 */
package com.braridex.sprint;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.braridex.appspecific.FAModel;
import com.braridex.appspecific.FAUtils;

import okhttp3.Response;

import org.json.JSONObject;

public class SprintUtils {
    /**
     * Returns true only when the response is usable. A 401 with the ban header shows the ban
     * alert, any other code of 400 or more shows the generic error, and a final URL equal to the
     * maintenance destination shows the maintenance alert.
     */
    public static boolean checkHttpResponse(Response response, Handler handler, Context context) {
        if (response.code() == 401) {
            for (int i = 0; i < response.headers().size(); ++i) {
                String name = response.headers().name(i);
                String value = response.headers().get(name);
                // The header name is compared without regard to case, but the value must match
                // exactly.
                if (name.toLowerCase().equals("x-js-fastask-status") && value.equals("ban-account")) {
                    FAUtils.alertBanError(handler, context, null);
                    return false;
                }
            }
        }

        if (response.code() >= 400) {
            alertError(handler, context, null);
            return false;
        }

        // response.request() is the last request after any redirects, so a redirect to the
        // maintenance page is caught here.
        if (response.request().url().toString().equals(FAApiType.MAINTENANCE.destination(null))) {
            FAUtils.alertMaintenance(handler, context);
            return false;
        }

        return true;
    }

    /**
     * Sends the finish request synchronously with the stored token; the parsed result is not used,
     * and true is returned on every path, including no token or a failure.
     */
    public static boolean finishSprint() {
        String token = FAModel.sharedInstance().getToken();
        if (token != null) {
            FAUtils.HttpRequestResult httpResult = new FAUtils.HttpRequestResult();
            try {
                String destination = FAApiType.FINISH_SPRINT.destination(token);
                FAUtils.syncHttpRequest(destination, httpResult);
                if (httpResult.ex == null) {
                    JSONObject json = new JSONObject(httpResult.body);
                    int result = json.getInt("result");
                    return true; // Ignore response result errors.
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Posts the dialog so it is built on the handler's thread; listener may be null, in which case
     * OK only closes the dialog.
     */
    public static void alertError(Handler handler, final Context context, DialogInterface.OnClickListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle("エラー")
                        .setMessage("しばらく待ってから再度更新してください。")
                        .setPositiveButton("OK", listener)
                        .show();

            }
        });
    }

    /**
     * Replaces %, newline and apostrophe with double-encoded sequences. % goes first so the %
     * signs added later are not replaced again; for example, "50%'" becomes "50%2525%2527".
     */
    public static String encodeMessage(String message) {
        return message.replace("%", "%2525").replace("\n", "%250A").replace("'", "%2527");
    }
}
