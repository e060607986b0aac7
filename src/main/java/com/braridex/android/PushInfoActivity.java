/*
 * Shows the bundled push-notification information page in the WebView set up by
 * WebViewOnlyActivity. A CLOSE link opens MainActivity, records in the shared FAModel that this
 * screen has been shown, and finishes. Plain links, of type UNKNOWN, load in place, and other
 * command types are swallowed.
 */
package com.braridex.android;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.braridex.appspecific.FAModel;
import com.braridex.sprint.FAApi;

public class PushInfoActivity extends WebViewOnlyActivity {

    @Override
    protected WebViewClient createWebViewClient() {
        return new PushInfoWebViewClient();
    }

    @Override
    protected String getInitialWebViewUrl() {
        return "file:///android_asset/push_info.html";
    }

    private class PushInfoWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            FAApi api = FAApi.of(url);

            switch (api.type) {
                case CLOSE:
                    Intent intent = new Intent(PushInfoActivity.this, MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.slide_out_left);

                    // プッシュ通知情報画面処理は実行済みにする
                    FAModel.sharedInstance().setFinishPushInfo(true);
                    finish();
                    return true;

                case UNKNOWN:
                    return false;

                default:
                    // Other command types are consumed and ignored on this page.
                    return true;
            }
        }
    }
}
