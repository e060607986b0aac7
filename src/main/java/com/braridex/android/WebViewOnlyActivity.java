/*
 * Base for screens made of a single WebView. In onCreate, createWebViewClient is called first,
 * then getInitialWebViewUrl, so subclasses must answer both by then. The back key sends the whole
 * task to the background instead of closing the screen, and the menu key is swallowed.
 */
package com.braridex.android;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.braridex.appspecific.FAUtils;

public abstract class WebViewOnlyActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_only);

        webView = findViewById(R.id.wv_Page);
        FAUtils.setupWebView(webView, createWebViewClient(), new WebChromeClient(), 100);
        webView.loadUrl(getInitialWebViewUrl());
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed only when a subclass overrides destroyWebViewOnDestroy to
        // return true; by default nothing here destroys it.
        if (webView != null && destroyWebViewOnDestroy()) {
            webView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();

            // バックキーはアプリをバックグラウンドへ移す
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // With true, the task moves back even when this activity is not its root, and the
                // activity keeps running in the background.
                moveTaskToBack(true);
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_MENU) {
                // MENUボタンは無視する
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    protected abstract WebViewClient createWebViewClient();

    protected abstract String getInitialWebViewUrl();

    protected boolean destroyWebViewOnDestroy() {
        return false;
    }
}
