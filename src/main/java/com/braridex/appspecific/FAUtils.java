/*
 * Static helpers shared by screens: broadcast registration, WebView setup, a blocking HTTP GET on
 * OkHttp, a remote switch that picks the sprint chat host, several alert dialogs, forced logout,
 * and the in-app review flow. Dialog helpers that take a Handler post their work to it, so callers
 * on other threads can use them. Review display runs in three stages: checkReviewPlace consults
 * the JSON stored in FAModel, showReviewModal asks the server asynchronously, and showRateApp
 * starts the Play Core review flow only when both agree. autoLogout reads and clears the token
 * held by FAModel.
 */
package com.braridex.appspecific;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.braridex.android.LoginActivity;
import com.braridex.android.TokenRefreshService;
import com.braridex.sprint.FAApiType;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FAUtils
{
    public static void LOGD(String tag, String message)
    {
    }

    public static void registerFirebaseMessagingReceiver(Activity activity, BroadcastReceiver receiver){
        //Messaging Receiver
        IntentFilter intentMessaging = new IntentFilter("MESSAGE_RECEIVED");

        // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver, and only the
        // MESSAGE_RECEIVED action matches. Nothing here unregisters it, so the caller must do
        // that.
        activity.registerReceiver(receiver, intentMessaging, Context.RECEIVER_NOT_EXPORTED);
    }

    public static boolean handleSslError(Context context, SslErrorHandler handler, SslError error) {
       return false;
    }

    public static void setupWebView(WebView webView,
                             WebViewClient webViewClient,
                             WebChromeClient webChromeClient,
                             int chatType)
    {
        // Passing true clears disk files as well as memory; together with LOAD_NO_CACHE below,
        // this makes every page load fetch from the network.
        webView.clearCache(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        // WebViewクライアント
        webView.setWebViewClient(webViewClient);
        // WebChromeClient
        webView.setWebChromeClient(webChromeClient);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // A scale of 0 means the default scaling; with wide viewport and overview mode enabled
        // below, pages start zoomed out to fit the view's width.
        webView.setInitialScale(0);
        webView.requestFocus();
        WebSettings webSettings = webView.getSettings();
        // JavaScript有効化
        webSettings.setJavaScriptEnabled(true);
        // 文字コードをUTF-8に
        webSettings.setDefaultTextEncodingName("UTF-8");
        // DOMストレージを有効化
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        // Pinch zoom stays available, but the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);
        CookieManager cookieManager = CookieManager.getInstance();
        // CookieManager is a process-wide singleton, so this setting applies to every WebView in
        // the app, not only the one passed in.
        cookieManager.setAcceptCookie(true);
    }

    // OkHttpクライアント作成
    public static OkHttpClient createOkClient()
    {
        // Each call builds a new client with its own connection pool and dispatcher, so callers
        // never share connections.
        return new OkHttpClient.Builder()
                .build();
    }

    // 同期的にHTTPリクエストを投げる
    public static class HttpRequestResult
    {
        /**
         * The body starts empty, so callers can trim and compare it without a null check after a
         * failure.
         */
        public String body = "";
        public Exception ex = null;
    }
    /**
     * Blocks the calling thread until the latch is released. On success the background thread
     * fills result.body; on IOException it sets result.ex and leaves the body empty.
     */
    public static void syncHttpRequest(String url, final HttpRequestResult result) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... params) {
                    String url = params[0];
                    // GETリクエスト作成
                    Request request = new Request.Builder()
                            .url(url)
                            .get()
                            .build();
                    try {
                        Response response = FAUtils.createOkClient().newCall(request).execute();
                        // string() reads the whole body and closes it. A non-2xx status still
                        // lands here with the error page's body, because only IOException counts
                        // as failure.
                        result.body = response.body().string();
                    } catch (IOException e) {
                        result.ex = e;
                    }
                    // Counting down after either outcome is what lets the waiting caller resume.
                    latch.countDown();
                    return null;
                }
            }.execute(url);
        } catch (Exception e) {
            // Covers a failure to start the task, releasing the latch so the await below returns
            // at once.
            result.ex = e;
            latch.countDown();
        }
        latch.await();
    }

    // ドメインチェック
    public static String checkDomainForSprint() {
        // This default host is kept unless the fetched file, once trimmed, equals "1". For
        // example, a body of " 1\n" trims to "1" and switches the host, while "0" or an empty body
        // keeps it.
        String url = "web.service-b.example";
        FAUtils.HttpRequestResult result = new FAUtils.HttpRequestResult();
        try {
            FAUtils.syncHttpRequest("https://web.service-b.example/mobile_app/sprint_domain.txt", result);
            if (result.body.trim().equals("1")) {
                url = "chat.service-a.example";
            }
        } catch (Exception e) {
            // Any exception, including an interrupted wait, falls back to the default host.
            e.printStackTrace();
        }
        return url;
    }

    // アラート表示
    public static void alertConfirmMessage(FragmentActivity activity, String title, String message, DialogInterface.OnClickListener onClickListener){
        // A non-null message becomes the positive button label, with Cancel as the negative
        // button. A null message gives Yes/No labels instead, and no message text is shown in
        // either case.
        String cancelKey;
        if (null != message) {
            cancelKey = "キャンセル";
        } else {
            message = "はい";
            cancelKey = "いいえ";
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setPositiveButton(message, onClickListener)
                .setNegativeButton(cancelKey, null)
                .show();
    }

    // メンテナンスアラート
    public static void alertMaintenance(Handler handler, Context context) {
        // Posting to the handler runs the dialog code on the handler's looper, so background
        // callers reach the thread the dialog is built on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                    .setTitle("ただいまメンテナンス中です")
                    .setMessage("現在、システムメンテナンスのためサービスを停止しております。ご利用の皆様にはご迷惑をおかけいたしますが、ご理解とご協力の程、よろしくお願い致します。")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // メンテナンスページ表示
                            String url = FAApiType.MAINTENANCE.destination(null);
                            // The maintenance destination is opened with ACTION_VIEW, which hands
                            // it to whatever app handles the URI.
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(intent);
                        }
                    }).show();

            };
        });
    }

    public static void alertBanError(Handler handler, Context context, DialogInterface.OnClickListener listener) {
        String contact = "https://support.service-c.example/inquiry/";
        // The link text and TextView are built on the caller's thread before posting.
        // LinkMovementMethod makes the anchor tappable inside the dialog.
        Spanned text = Html.fromHtml("<div style='text-align: center;'><a href=\"" + contact + "\">お問い合わせ</a></div>");
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle("エラー")
                        .setMessage(Html.fromHtml("<p>お客様のアカウントは現在ログインできない状態です。</p><p>下記よりファストアスク事務局へお問い合わせください。</p>"))
                        .setView(tv)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and dismissal call autoLogout, and pressing OK also
                                // dismisses the dialog, so it can run twice. The second call finds
                                // the token already null and does nothing.
                                FAUtils.autoLogout(context);
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                FAUtils.autoLogout(context);
                            }
                        })
                        .show();
            }
        });
    }

    // パーミッションアラート
    public static void alertPermissionMessage(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        // setTextSize(15) is in sp, while the padding of 30 on each side is in pixels.
        tv.setTextSize(15);
        tv.setPadding(30,30,30,30);
        new AlertDialog.Builder(context)
                .setCustomTitle(tv)
                .setPositiveButton("アプリ情報画面へ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package name is fixed here rather than read from the context, so the
                        // settings screen always shows that package.
                        Uri uri = Uri.parse("package:com.braridex.android");
                        intent.setData(uri);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("キャンセル", null)
                .show();
    }

    // 自動的にログアウトする
    public static void autoLogout(Context context) {
        // ログアウト処理
        String token = FAModel.sharedInstance().getToken();
        // Acts only while a token exists: the first call clears it, so repeated calls skip the
        // server call and the navigation.
        if (token != null) {
            TokenRefreshService.sendRegistrationToServer(true);
            FAModel.sharedInstance().setToken(null);
            context.startActivity(new Intent(context, LoginActivity.class));
        }
    }

    // レビュー表示
    public static void showRateApp(Activity activity, Context context) {
        ReviewManager manager = ReviewManagerFactory.create(context);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // The listener runs once the request task completes; an unsuccessful request is dropped
        // without any message.
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                    Log.d("ReviewModal","Success");
                });
            }
        });
    }

    // レビュー表示のチェック
    private static Boolean checkReviewPlace(String place) {
        // An empty default means a missing key or malformed JSON reads as "do not show". For
        // example, stored {"top":"1"} gives true for "top", while "other" makes getString throw,
        // so the value stays "" and the result is false.
        String value = "";
        try {
            value = (new JSONObject(FAModel.sharedInstance().getReviewPlace())).getString(place);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value.equals("1");
    }

    public static void showReviewModal(String place, Activity activity, Context context){
        // The local check comes first, so no network request is made when the stored config turns
        // this placement off.
        if(checkReviewPlace(place)){
            try{
                String token = FAModel.sharedInstance().getToken();
                // The extra parameters are appended with '&', so the destination must already
                // carry a query string.
                String url = FAApiType.CHECK_REVIEW.destination(token) + "&review_place=" + place + "&os=ANDROID";
                Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
                OkHttpClient client = FAUtils.createOkClient();
                client.newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try{
                                JSONObject data = new JSONObject(response.body().string());
                                // getBoolean accepts a JSON boolean or the strings "true"/"false".
                                // A missing key throws JSONException, which is swallowed, and no
                                // review is shown.
                                Boolean value = data.getBoolean("review_display");
                                if(value){
                                    showRateApp(activity, context);
                                }
                            }catch (JSONException ignored){}
                        }
                        @Override
                        public void onFailure(Call call, IOException e) {}
                    });
            }catch (Exception ignored) {}
        }
    }

}
