package com.braridex.android;

import android.util.Log;

import com.braridex.appspecific.FAModel;
import com.braridex.appspecific.FAUtils;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Tells the monitor server this device's push token for the user token held at call time, so
 * that pushes reach the device, and withdraws it on logout.
 */
public class TokenRefreshService {

    private static final String TAG = "TokenRefreshService";
    private static final String DESTINATION = "https://monitor.survey-app.example/mobile_app/monitor/device_token.php";

    /**
     * @param unregister true withdraws the device token, false registers it
     */
    public static void sendRegistrationToServer(final boolean unregister) {
        // The user token is read now, because logout clears it right after this call.
        final String token = FAModel.sharedInstance().getToken();
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful() || token == null) {
                Log.d(TAG, "no device token or no user token");
                return;
            }
            String deviceToken = task.getResult();
            FAModel.sharedInstance().setDeviceToken(deviceToken);

            RequestBody body = new FormBody.Builder()
                    .add("token", token)
                    .add("device_token", deviceToken)
                    .add("action", unregister ? "unregister" : "register")
                    .add("os", "Android")
                    .build();
            Request request = new Request.Builder().url(DESTINATION).post(body).build();
            FAUtils.createOkClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    Log.d(TAG, "device token " + (unregister ? "unregistered" : "registered") + ": " + response.code());
                    response.close();
                }
            });
        });
    }
}
