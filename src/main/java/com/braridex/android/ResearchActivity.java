/*
 * Hosts a survey page in a WebView until the user suspends or finishes it, and reports the outcome
 * to the caller through the activity result. onCreate loads the url extra, exposes the FANative
 * and AnalyticsWebInterface JavaScript bridges, reads re_id from the url, and registers the screen
 * with ScreenshotDisabler. ResearchWebViewClient sends REFUSE links to the suspend dialog, FINISH
 * links to a result carrying re_id, and tapped plain links to a ModalActivity. Permission requests
 * made through FANative return in onRequestPermissionsResult and are passed back to the page.
 */
package com.braridex.android;

import android.app.Activity;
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
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.braridex.appspecific.FAUtils;
import com.braridex.sprint.AnalyticsWebInterface;
import com.braridex.sprint.FAApi;
import com.braridex.sprint.FANative;
import com.braridex.sprint.FAPermissionManager;
import com.braridex.sprint.ScreenshotDisabler;
import com.braridex.sprint.SprintHost;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * アンケート回答画面
 */

public class ResearchActivity extends AppCompatActivity implements SprintHost {

    /**
     * Request code handed to FANative for permission requests; onRequestPermissionsResult reacts
     * only to this code.
     */
    private static final int REQUEST_CODE_PERMISSION = 1;

    private WebView webView;
    private String url;
    /**
     * Null until onCreate reads re_id from the start url; it is reassigned on every tapped link.
     */
    private String researchID;

    private Handler mHandler;
    private Button button_suspend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_research);
        mHandler = new Handler();

        Intent intent = getIntent();
        url = intent.getStringExtra("url");

        button_suspend = findViewById(R.id.button_suspend);
        button_suspend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                suspend();
            }
        });
        // Returning false leaves the touch unconsumed, so the click listener still fires.
        button_suspend.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        webView = findViewById(R.id.wv_Research);
        FAUtils.setupWebView(webView, new ResearchWebViewClient(), new WebChromeClient(), 100);
        // FANative gets the Handler and the permission request code, so its permission requests
        // come back through onRequestPermissionsResult with this code.
        FANative webInterface = new FANative(this, webView, mHandler, REQUEST_CODE_PERMISSION);
        // The second argument is the name under which the object is visible to the page's
        // JavaScript.
        webView.addJavascriptInterface(webInterface, "FANative");
        webView.addJavascriptInterface(new AnalyticsWebInterface(this), "AnalyticsWebInterface");
        webView.loadUrl(url);

        // URLからre_idを先に取得しておく
        if (researchID == null) {
            researchID = getParameterValueFromUrl(url, "re_id");
        }
        // The target reads researchID through an override, so it sees later updates made by link
        // taps.
        ScreenshotDisabler.disableAndLogScreenshot(new ScreenshotDisabler.Target(this, mHandler, "enquete") {
            @Override
            protected String getResearchOrProjectId() {
                return researchID;
            }
        });

        Log.d("ResearchActivity", url);
    }


    @Override
    protected void onDestroy()
    {
        // Both clients are detached before destroy, so no further page callbacks reach this
        // finished activity. Clearing the field makes the view unreachable afterwards.
        super.onDestroy();

        if( webView != null ) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An alert may be shown for denied permissions, and the approved flag is sent back to the
        // page either way.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            FAPermissionManager permissionManager = FAPermissionManager.getInstance();
            boolean approved = permissionManager.checkResultAndShowAlertIfNeeded(this, permissions, grantResults);
            permissionManager.notifyResultToWebView(webView, approved);
        }
    }

    /**
     * Reached from the suspend button, the back key and REFUSE links. On yes, the screen closes
     * with RESULT_CANCELED and no data; on no, the dialog just closes and the survey continues.
     */
    private void suspend() {
        new AlertDialog.Builder(this)
                .setTitle("回答を一時中断しますか?")
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // onActivityResultで利用
                        ResearchActivity.this.setResult(RESULT_CANCELED);
                        ResearchActivity.this.finish();
                        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
                    }
                })
                .setNegativeButton("いいえ", null)
                .show();

    }

    /**
     * REFUSE and FINISH command links end or pause the survey. A plain link opens in a modal only
     * when a touch hit a link; otherwise the WebView loads it in place.
     */
    public class ResearchWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            FAApi api = FAApi.of(url);

            switch (api.type) {
                // アンケート回答の一時中断
                case REFUSE:
                    suspend();
                    return true;

                // アンケート回答完了
                case FINISH:
                    // パラメータの取得
                    String reID = api.paramOf("re_id");
                    if (reID != null) {
                        final Intent intent = new Intent();
                        intent.putExtra("re_id", reID);

                        // onActivityResultで利用
                        setResult(Activity.RESULT_OK, intent);
                    } else {
                        // Without re_id, the caller receives RESULT_CANCELED and no data, the same
                        // result as a suspend.
                        Log.e("ResearchWebViewClient", "Fatal Error!(re_id == null)");
                        setResult(Activity.RESULT_CANCELED);
                    }

                    // Unlike suspend, finishing sets no transition animation.
                    ResearchActivity.this.finish();
                    return true;

                default:
                    // リンクがタップされた場合はモーダルで開く
                    if (webView != null) {
                        WebView.HitTestResult result = webView.getHitTestResult();
                        // getHitTestResult describes the last touched element. Any type above 0
                        // (UNKNOWN_TYPE) is taken as a tap on a link; otherwise the method returns
                        // false and the WebView loads the URL itself.
                        if (result != null && result.getType() > 0) {
                            // Overwritten on every tapped link; a link without re_id sets it to
                            // null.
                            researchID = getParameterValueFromUrl(url, "re_id");
                            // The modal is started without the register extra, so its
                            // registered-user link rules apply, and no result is awaited.
                            Intent intent = new Intent(ResearchActivity.this, ModalActivity.class);
                            intent.putExtra("title", "アンケート");
                            intent.putExtra("url", url);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                            return true;
                        }
                    }
                    return false;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // FAUtils.handleSslError decides first. Only when it returns false does the default
            // handling run, and that default cancels the load.
            if (!FAUtils.handleSslError(ResearchActivity.this, handler, error)) {
                super.onReceivedSslError(view, handler, error);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back asks to suspend instead of leaving the screen, and menu is swallowed. Only key-down
        // events are intercepted.
        int action = event.getAction();
        if(action == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();

            // バックキーは回答を中断するとする
            if( keyCode == KeyEvent.KEYCODE_BACK ) {
                suspend();
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_MENU){
                // MENUボタンは無視する
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void showPermissionsAlert(FragmentActivity activity, String message) {
        // Part of SprintHost: permission alerts are shown through FAUtils.
        FAUtils.alertPermissionMessage(activity, message);
    }

    // URL内の指定パラメータの値を抜き出す
    public static String getParameterValueFromUrl(String url, String param) {
        // Finds the first param= preceded by ? or & and takes everything up to the next &, with no
        // URL decoding. For example, with re_id, ?a=1&re_id=42&b=2 gives 42, re_id= followed by &
        // gives an empty string, and a URL without the parameter gives null.
        String regex = "[\\?&]" + param + "=([^&]*)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    @Override
    public FragmentActivity getFragmentActivity() {
        // Part of SprintHost; the activity serves as its own FragmentActivity.
        return this;
    }
}
