/*
 * Shows the bundled first-launch onboarding page in the WebView set up by WebViewOnlyActivity and
 * watches its links. A LOGIN link opens LoginActivity, records in the shared FAModel that
 * onboarding is finished, and closes this screen. Plain links, of type UNKNOWN, load in the
 * WebView, and any other command type is swallowed.
 */
package com.braridex.android;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.braridex.appspecific.FAModel;
import com.braridex.sprint.FAApi;

public class OnBoardingActivity extends WebViewOnlyActivity {

    @Override
    protected WebViewClient createWebViewClient() {
        return new OnBoardingWebViewClient();
    }

    @Override
    protected String getInitialWebViewUrl() {
        return "file:///android_asset/onboarding01.html";
    }

    private class OnBoardingWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            FAApi api = FAApi.of(url);

            switch (api.type) {
                case LOGIN:
                    Intent intent = new Intent(OnBoardingActivity.this, LoginActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);

                    // 初回起動時のオンボーディング処理は実行済みにする
                    FAModel.sharedInstance().setOnboardingFinished(true);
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
