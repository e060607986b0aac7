/*
 * Acts as the splash screen. It registers the notification channel and asks the monitor host for
 * the minimum supported Android version and for the review setting. It then either stops at an
 * update dialog or forwards to the next screen. The version check finishes on an OkHttp callback
 * and posts its UI work through mHandler. The review request runs on its own and only stores its
 * body in FAModel. Navigation comes one second after a parsed response, at once on network
 * failure, and not at all when an update is required.
 */
package com.braridex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.braridex.appspecific.FAModel;
import com.braridex.appspecific.FAUtils;
import com.braridex.sprint.FAPermissionManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BootActivity extends Activity {

    private static final String LOG_TAG = BootActivity.class.getSimpleName();
    private static boolean isBoot = true;
    private Handler mHandler;
    private AlertDialog forceUpdateDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate on the main thread, so runnables posted from the OkHttp callbacks
        // run on the UI thread.
        mHandler = new Handler();

        Log.d(LOG_TAG, "onCreate");

        // Create channel to show notifications.
        String channelId  = getString(R.string.default_notification_channel_id);
        String channelName = "アンケート1";
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLightColor(Color.GREEN);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // Creating a channel whose id already exists does not make a second one;
        // GCMReceiverService posts notifications to this same channel id.
        notificationManager.createNotificationChannel(channel);

        this.setContentView(R.layout.activity_boot);

        Request request = new Request.Builder()
                .url("https://" + AppProf.MONITOR_DOMAIN + "/mobile_app/app_version.json")
                .get().build();
        OkHttpClient client = FAUtils.createOkClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("Login", e.toString());
                // On a network failure the app goes on without a version check and without the
                // one-second delay.
                gotoNextActivity();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A malformed body or a missing minVersionAndroid key throws JSONException,
                    // which is caught below, so boot continues as if no update were needed.
                    JSONObject responseJson = new JSONObject(response.body().string());
                    String minVersionAndroid = responseJson.getString("minVersionAndroid");
                    if(minVersionAndroid != null && needUpdate(minVersionAndroid)) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                confirmUpdate();
                            }
                        });
                        // Returning here skips navigation, so the user stays on the boot screen
                        // behind the update dialog.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Keeps the splash screen visible for one second before routing.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gotoNextActivity();
                    }
                }, 1000);
            }
        });

        Request reviewRequest = new Request.Builder()
                .url("https://" + AppProf.MONITOR_DOMAIN + "/mobile_app/app_review.json")
                .get().build();
        OkHttpClient reviewClient = FAUtils.createOkClient();
        reviewClient.newCall(reviewRequest).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Stores the raw body text whatever the HTTP status; on failure nothing is stored.
                FAModel.sharedInstance().setReviewPlace(response.body().string());
            }
            @Override
            public void onFailure(Call call, IOException e) {
            }
        });

    }

    /**
     * The dialog is built once and reused, and the isShowing check stops repeated calls from
     * stacking copies.
     */
    private void confirmUpdate() {
        if(forceUpdateDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("アプリの更新");
            builder.setMessage("現在のバージョンではすべての機能を利用できない場合があります\nアプリを最新版へ更新してください");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            openAppInfo("com.braridex.android");
                        }
                    });
                }
            });
            // Not cancelable, so Back and outside taps cannot dismiss it; OK is its only button.
            builder.setCancelable(false);
            forceUpdateDialog = builder.create();
        }
        if(!forceUpdateDialog.isShowing()) {
            forceUpdateDialog.show();
        }
    }

    // アプリ情報を表示
    private void openAppInfo(String packageName) {
        // Tries the store app's market: link first and falls back to the web store page; if
        // neither has a handler, nothing happens.
        try {
            openAppInfoInMarketApp(packageName);
        } catch (ActivityNotFoundException e) {
            try {
                openAppInfoPage(packageName);
            } catch (ActivityNotFoundException e2) {
                // 回避
            }
        }
    }

    //  * Market アプリ内でアプリ情報を表示します。
    private void openAppInfoInMarketApp(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        startActivity(intent);
    }


    // * Web ブラウザでアプリ情報を表示します。
    private void openAppInfoPage(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        startActivity(intent);
    }

    /**
     * Compares this app's installed versionName with the server minimum; if the package lookup
     * fails it reports that no update is needed.
     */
    private boolean needUpdate(String minVersion) {
        Context context = getApplicationContext();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            String currentVersion = info.versionName;
            return compareVersions(currentVersion, minVersion) > 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0 for equal strings. Otherwise it walks three parts left to right: the first part
     * where current is higher returns -1, the first where it is lower returns 1, and a full
     * numeric tie also returns 1. Example: current 1.5.5 against minimum 1.6.0 ties at 1, then 5 <
     * 6 breaks and returns 1, so an update is needed. Current 1.6.0 against 1.5.5 returns -1 at
     * the second part.
     */
    private int compareVersions(String currentVersion, String minVersion) {
        if(currentVersion.equals(minVersion)) {
            return 0;
        }
        String[] v1 = currentVersion.split("\\.");
        String[] v2 = minVersion.split("\\.");
        // Versions with other than three dot-separated parts, such as 1.5, give 0, so needUpdate
        // reports no update.
        if(v1.length != 3 || v2.length != 3) {
            return 0;
        }

        for(int i = 0; i < 3; ++i) {
            int vv1 = Integer.valueOf(v1[i]);
            int vv2 = Integer.valueOf(v2[i]);
            if(vv1 > vv2) {
                return -1;
            } else if(vv1 < vv2) {
                break;
            }
        }

        return 1;
    }

    /**
     * Routes by login state. With no token it goes to LoginActivity once onboarding is finished,
     * otherwise to OnBoardingActivity. With a token it goes to PushInfoActivity when
     * FAPermissionManager asks for push info, otherwise to MainActivity.
     */
    private void gotoNextActivity() {
        Intent intent = null;
        if(FAModel.sharedInstance().getToken() == null) {
            if(FAModel.sharedInstance().isOnboardingFinished()) {
                intent = new Intent(BootActivity.this, LoginActivity.class);
            } else {
                intent = new Intent(BootActivity.this, OnBoardingActivity.class);
            }
        } else {
            if (FAPermissionManager.Notification.needsPushInfo(this)) {
                intent = new Intent(BootActivity.this, PushInfoActivity.class);
            } else {
                intent = new Intent(BootActivity.this, MainActivity.class);
            }
        }
        startActivity(intent);
        // Turns off the transition animation, and finish() drops the boot screen from the back
        // stack so Back cannot return to it.
        overridePendingTransition(0, 0);
        finish();
    }

}
