/*
 * Hosts a screening sprint in a WebView. On creation it reads the saved sprint status to set up
 * the toolbar, loads the sprint page with the stored token and the intent's id, and fetches the
 * screening status over HTTP to start a countdown that ticks once a second. After that, the page
 * drives the screen by navigating to special URLs, which the inner WebViewClient maps to API types
 * and turns into toolbar changes, reloads, the image viewer or finishing the activity. A
 * push-message receiver reloads the page and is swapped on each intercepted navigation. The typed
 * answer is captured on resume and put back once the page finishes loading.
 */
package com.braridex.sprint;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.braridex.appspecific.FAConst;
import com.braridex.appspecific.FAModel;
import com.braridex.appspecific.FAUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own SprintHost by handing itself out as the FragmentActivity and passing
 * permission alerts to a shared helper.
 */
public class SprintActivity extends AppCompatActivity implements SprintHost {
    private WebView webView;

    /**
     * Countdown label; it is set to null once an answer is sent, so later timer ticks stop writing
     * to it.
     */
    private TextView restTimeView;
    /**
     * The button is removed from and re-added to the toolbar as the sprint status changes, so the
     * field must keep it even while it is detached.
     */
    private Button button_refuse;

    /**
     * Written on the OkHttp callback thread from the status response and read when the page asks
     * for the image viewer; null until that response arrives.
     */
    private String imageUrl;

    /**
     * Comes from the launching intent's "id" extra; page loads are skipped while it is null.
     */
    private String project_id;

    /**
     * Chosen once in onCreate and reused for every sprint and roulette URL.
     */
    private String sprintOrMonitorDomain;

    /**
     * Bound to the thread that runs onCreate, so runnables posted from the HTTP callback and the
     * Timer run there.
     */
    private Handler mHandler;

    private Timer timer;
    /**
     * Absolute deadline of the countdown; it stays null unless the status response gave a
     * remaining time of zero or more.
     */
    private Date limit;

    /**
     * JavaScript that writes the saved answer back into the answer textarea; it is built in
     * onResume and run after pages finish loading.
     */
    private String reloadScript;

    /**
     * Passed to FANative and checked in onRequestPermissionsResult to pick out its own permission
     * results.
     */
    private static final int REQUEST_CODE_PERMISSION = 1;

    /**
     * Reloads the page when the messaging broadcast arrives; setNotificationReload replaces this
     * instance, and onDestroy unregisters whichever instance is current.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (webView != null) webView.loadUrl("javascript:location.reload()");
        }
    };

    @SuppressLint({"SetJavaScriptEnabled", "SetTextI18n"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(FAConst.Audition.LAYOUT);

        mHandler = new Handler();

        restTimeView = findViewById(FAConst.Audition.ID_REST_TIME);

        button_refuse = findViewById(FAConst.Audition.ID_REFUSE_BUTTON);
        button_refuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refuse();
            }
        });

        // Returning false leaves the touch unconsumed, so the click listener above still fires.
        button_refuse.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return false;
            }
        });

        sprintOrMonitorDomain = FAUtils.checkDomainForSprint();

        // Status 0 hides the refuse button and the image, status 2 shows the result image, and any
        // other value keeps the layout as inflated.
        switch (FAModel.sharedInstance().getSprintStatus()) {
            case 0:
                // Not joined yet: hide the refuse button and the status image
                ((FrameLayout) findViewById(FAConst.Audition.ID_TOOLBAR))
                        .removeView(button_refuse);

                ((ImageView) findViewById(FAConst.Audition.ID_IMAGE))
                        .setVisibility(View.INVISIBLE);
                break;
            case 2:
                ((ImageView) findViewById(FAConst.Audition.ID_IMAGE))
                        .setImageResource(FAConst.StatusImage.IC_RESULT);
                break;
            default:
                break;
        }

        webView = findViewById(FAConst.Audition.ID_WEBVIEW);
        // startForResult puts no scale extra, so a launch through it falls back to 100.
        int initialScale = getIntent().getIntExtra("initialScale", 100);
        FAUtils.setupWebView(webView, new AuditionWebViewClient(), new WebChromeClient(), initialScale);

        FANative fan = new FANative(this, webView, mHandler, REQUEST_CODE_PERMISSION);
        // Page JavaScript reaches these objects under the given names, as window.FANative and
        // window.AnalyticsWebInterface.
        webView.addJavascriptInterface(fan, "FANative");
        webView.addJavascriptInterface(new AnalyticsWebInterface(this), "AnalyticsWebInterface");

        final String token = FAModel.sharedInstance().getToken();
        project_id = getIntent().getStringExtra("id");
        if (token != null && project_id != null) {
            String chi = FAModel.sharedInstance().getChiDirect();
            // The parameter is added only when a value is stored; for example, chi "abc" gives
            // "&chi_direct=abc".
            String chiParam = ((chi == null || chi.isEmpty()) ? "" : "&chi_direct=" + chi);
            Date now = new Date();
            // The trailing time parameter is the current time in milliseconds, so each first-load
            // URL differs.
            webView.loadUrl(FAApiType.SPRINT.destination(token, sprintOrMonitorDomain) + "&id=" + project_id + chiParam + "&time=" + now.getTime());

            // get screening info
            try {
                String url = FAApiType.SPRINT_STATUS.destination(token) + "&id=" + project_id;
                Request request = new Request.Builder().url(url).get().build();
                // enqueue runs these callbacks on an OkHttp worker thread, which is why every UI
                // change below goes through mHandler.
                FAUtils.createOkClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d("Audition", e.toString());
                        SprintUtils.alertError(mHandler, SprintActivity.this, null);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A false result means an alert has already been posted, so nothing more
                        // is done.
                        if (!SprintUtils.checkHttpResponse(response, mHandler, SprintActivity.this)) {
                            return;
                        }

                        // -1 means no countdown starts; it stays -1 for status 2 or above, for a
                        // non-zero Result, or when parsing fails.
                        int time = -1;
                        try {
                            JSONObject resObj = new JSONObject(response.body().string());
                            if (resObj.getInt("Result") == 0) {
                                JSONObject data = resObj.getJSONObject("Data");
                                if (data.getInt("status") < 2) {
                                    // if screening status is 0 or 1
                                    time = (data.getInt("scr_start_time") + 300 - data.getInt("time"));
                                }
                                // Read even when no countdown runs, so any successful response
                                // gives the image viewer a URL.
                                imageUrl = data.getString("scr_image_url");
                            }
                        }
                        catch (JSONException e) {
                            Log.d("Login", e.toString());
                            SprintUtils.alertError(mHandler, SprintActivity.this, null);
                        }

                        // Zero still starts the timer, which then shows " 0:00".
                        if (time >= 0) {
                            // show rest time
                            timer = new Timer();
                            Date now = new Date();
                            // For example, 200 seconds puts the limit 200000 ms after now.
                            limit = new Date(now.getTime() + time * 1000);
                            // The first tick fires at once and then every 1000 ms on the Timer's
                            // own thread; each tick posts the text update to mHandler.
                            timer.schedule(
                                new TimerTask() {
                                    @SuppressLint("SetTextI18n")
                                    @Override
                                    public void run() {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (restTimeView != null) {
                                                    int rest = restSeconds();
                                                    int min = rest / 60;
                                                    int sec = rest % 60;
                                                    // Minutes are padded to two characters and seconds
                                                    // to two digits; for example, 125 seconds left shows
                                                    // " 2:05".
                                                    restTimeView.setText(String.format("%1$2d:%2$02d", min, sec));
                                                }
                                            }
                                        });
                                    }
                                },
                                0,
                                1000);
                        }
                    }
                });
            }
            catch (Exception e) {
                Log.d("Login", e.toString());
                SprintUtils.alertError(mHandler, SprintActivity.this, null);
            }
        }

        // Registers the first reload receiver; setNotificationReload swaps it later.
        FAUtils.registerFirebaseMessagingReceiver(this, receiver);
    }

    /**
     * Seconds from now until limit, never below zero; used by the countdown display and by the
     * refusal log.
     */
    private int restSeconds() {
        // no timer was set (screening status 2 or more, or no status), so no time is left
        if (limit == null) return 0;
        Date now = new Date();
        int rest = (int) (limit.getTime() - now.getTime()) / 1000;
        if (rest < 0) rest = 0;
        return rest;
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver currently in the field and cancels the countdown, so no tick
        // posts to a destroyed activity.
        unregisterReceiver(receiver);
        if (timer != null) timer.cancel();

        super.onDestroy();

        // The WebView is stopped, detached from its clients and destroyed, then set to null so the
        // receiver's null check skips reloading.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // nothing was loaded without a token or id, so there is nothing to reload
        if (webView.getUrl() != null && !webView.getUrl().contains("roulette.php")) {
            // 回答フィールドをJSから取得してJSの文字列にして保持
            webView.evaluateJavascript("$('textarea[name=\"answer\"]').val();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // value is the JSON-encoded result of val(), so it fits straight in as a
                    // JavaScript literal: quoted text such as "abc", or null when no field
                    // matched.
                    reloadScript = "$('textarea[name=\"answer\"]').val(" + value + ");";
                }
            });
            // The reload starts right after the answer is requested; onPageFinished then runs
            // whatever reloadScript holds at that moment.
            webView.reload();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for FANative's request code are handled; the permission manager shows an
        // alert if needed and passes the outcome to the page.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            FAPermissionManager pm = FAPermissionManager.getInstance();
            boolean permitted = pm.checkResultAndShowAlertIfNeeded(this, permissions, grantResults);
            pm.notifyResultToWebView(webView, permitted);
        }
    }

    /**
     * Routes page navigations: FAApi.of classifies each URL, known types are handled natively and
     * swallowed, and UNKNOWN lets the WebView load the URL itself.
     */
    private class AuditionWebViewClient extends WebViewClient {

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            FAApi api = FAApi.of(urlString);

            // Runs for every intercepted URL, so the receiver is swapped before each type is
            // handled; PARTICIPATE gets a receiver that ignores messages.
            setNotificationReload(api.type);

            switch (api.type) {
                case RELOAD:
                    load();
                    break;
                case FINISH_SPRINT:
                    _finish();
                    break;
                case REFUSE:
                    refuse();
                    break;
                case IMAGE:
                    ImageActivity.startFrom(SprintActivity.this, imageUrl, project_id);
                    break;
                // Joining saves status 1 and the project id in the shared model, then puts the
                // refuse button back in the toolbar and shows the image.
                case PARTICIPATE:
                    FAModel.sharedInstance().setSprintStatus(1);
                    FAModel.sharedInstance().setSprintProjectId(project_id);

                    FrameLayout toolbar = findViewById(FAConst.Audition.ID_TOOLBAR);
                    // addView needs the button to be detached, as it is after onCreate removed it
                    // for status 0.
                    toolbar.addView(button_refuse);

                    ((ImageView) findViewById(FAConst.Audition.ID_IMAGE)).setVisibility(View.VISIBLE);
                    break;
                // Answering removes the countdown label and the refuse button and shows the
                // selecting image; the Timer keeps running, but its ticks skip the null label.
                case ANSWERED:
                    FrameLayout toolbar2 = findViewById(FAConst.Audition.ID_TOOLBAR);
                    if (restTimeView != null) {
                        toolbar2.removeView(restTimeView);
                        restTimeView = null;
                    }
                    toolbar2.removeView(button_refuse);

                    ((ImageView) findViewById(FAConst.Audition.ID_IMAGE))
                            .setImageResource(FAConst.StatusImage.IC_SELECTING);
                    break;
                case ANNOUNCED:
                    ((FrameLayout) findViewById(FAConst.Audition.ID_TOOLBAR))
                            .removeView(button_refuse);

                    ((ImageView) findViewById(FAConst.Audition.ID_IMAGE))
                            .setImageResource(FAConst.StatusImage.IC_RESULT);
                    break;
                case ROULETTE:
                    // Roulette uses the two-argument destination with the chosen domain; with no
                    // token nothing is loaded, but the URL is still swallowed.
                    String token = FAModel.sharedInstance().getToken();
                    if (token != null) {
                        webView.loadUrl(api.type.destination(token, sprintOrMonitorDomain));
                    }
                    break;
                case INTERVIEW:
                    // An interview saves status 3 and closes the screen with RESULT_OK.
                    FAModel.sharedInstance().setSprintStatus(3);
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);

                    finish();
                    overridePendingTransition(FAConst.Close.ANIM_ENTER, FAConst.Close.ANIM_EXIT);
                    break;
                case ANSWER_ERROR:
                    SprintUtils.alertError(mHandler, SprintActivity.this, null);
                    break;
                case ANNOUNCE_ERROR:
                    // Pressing OK posts a load of the bundled reload page, while the load() call
                    // below starts the sprint page right away.
                    SprintUtils.alertError(mHandler, SprintActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("file:///android_asset/reload.html");
                                }
                            });
                        }
                    });
                    load();
                    break;
                case UNKNOWN:
                    // Returning false lets the WebView load the URL normally.
                    return false;
                default:
                    break;
            }
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The helper decides first; when it does not handle the error, the default
            // WebViewClient behaviour cancels the load.
            if (!FAUtils.handleSslError(SprintActivity.this, handler, error)) {
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Restores the answer after a PARTICIPATE or unclassified page finishes loading; the
            // empty callback discards the script's result.
            FAApi api = FAApi.of(url);
            switch (api.type) {
                case PARTICIPATE:
                case UNKNOWN:
                    // 回答欄に保持しておいた回答を復元
                    webView.evaluateJavascript(reloadScript, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {}
                    });
                    break;
            }
        }
    }

    /**
     * Reloads the sprint page with the stored token and id, but without the chi_direct and time
     * parameters used in onCreate.
     */
    private void load() {
        final String token = FAModel.sharedInstance().getToken();
        if (token != null && project_id != null) {
            webView.loadUrl(FAApiType.SPRINT.destination(token, sprintOrMonitorDomain) + "&id=" + project_id);
        }
    }

    /**
     * Asks for confirmation first; only the positive button ends the sprint and then logs the
     * refusal.
     */
    private void refuse() {
        FAUtils.alertConfirmMessage(SprintActivity.this, "回答を辞退しますか?", null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                _finish();

                logScreeningRefused();
            }
        });
    }

    /**
     * On success it clears the saved sprint state and closes with RESULT_CANCELED; otherwise it
     * shows the bundled reload page.
     */
    private void _finish() {
        // finishSprint sends a synchronous HTTP request on the thread that called _finish.
        if (SprintUtils.finishSprint()) {
            FAModel.sharedInstance().clearSprintSettings();

            setResult(Activity.RESULT_CANCELED);
            finish();
            overridePendingTransition(FAConst.Close.ANIM_ENTER, FAConst.Close.ANIM_EXIT);
        } else {
            webView.loadUrl("file:///android_asset/reload.html");
        }
    }

    /**
     * Logs the time left in whole minutes, both as a number and as a string; for example, 200
     * seconds left logs 3.
     */
    private void logScreeningRefused() {
        int rest = restSeconds();
        int rest_minutes = rest / 60;
        Bundle b = new Bundle();
        b.putLong("timer", rest_minutes);
        b.putString("timer_s", String.valueOf(rest_minutes));
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("screening_refused", b);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back moves the whole task to the background instead of finishing the activity, and Menu
        // is swallowed; all other keys get the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // BACKボタン押下でタスクをバックグラウンドへ移す
                moveTaskToBack(true);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Unregisters the current receiver and registers a new one: a no-op for PARTICIPATE and a page
     * reload for every other type, UNKNOWN included.
     */
    void setNotificationReload(FAApiType type) {
        unregisterReceiver(receiver);
        switch (type) {
            case PARTICIPATE:
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // 通知を受けてもリロードしない
                    }
                };
                break;
            default:
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (webView != null) webView.loadUrl("javascript:location.reload()");
                    }
                };
                break;
        }
        FAUtils.registerFirebaseMessagingReceiver(this, receiver);
    }

    /**
     * Passes the project id as the "id" extra and plays the open animation; the result comes back
     * to the caller's onActivityResult.
     */
    public static void startForResult(Activity activity, int requestCode, String id) {
        Intent intent = new Intent(activity, SprintActivity.class);
        intent.putExtra("id", id);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(FAConst.Open.ANIM_ENTER, FAConst.Open.ANIM_EXIT);
    }

    /**
     * Converts a numeric id into the string extra that startForResult expects.
     */
    public static void startForResultAnswerz(Activity activity, int requestCode, long id) {
        startForResult(activity, requestCode, String.valueOf(id));
    }

    @Override
    public void showPermissionsAlert(FragmentActivity activity, String message) {
        FAUtils.alertPermissionMessage(activity, message);
    }

    @Override
    public FragmentActivity getFragmentActivity() {
        return this;
    }
}
