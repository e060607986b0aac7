/*
 * Shows one image full screen in a WebView by loading the image page with the image address as an
 * encoded query parameter, and blocks screenshots while open. startFrom passes the image URL and
 * an id as Intent extras with the opening animation; onCreate reads them back and hands the id to
 * ScreenshotDisabler with the type interview. onDestroy tears the WebView down, and close finishes
 * with the closing animation.
 */
package com.braridex.sprint;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.braridex.appspecific.FAConst;
import com.braridex.appspecific.FAUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ImageActivity extends AppCompatActivity {
    private WebView webView;
    private Button button_close;

    public static void startFrom(Activity activity, String imageUrl, String id) {
        Intent intent = new Intent(activity, ImageActivity.class);
        intent.putExtra("image_url", imageUrl);
        intent.putExtra("id", id);
        activity.startActivity(intent);
        activity.overridePendingTransition(FAConst.Open.ANIM_ENTER, FAConst.Open.ANIM_EXIT);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(FAConst.Image.LAYOUT);

        button_close = findViewById(FAConst.Image.ID_CLOSE_BUTTON);
        button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        // Returning false leaves the touch unconsumed, so the click listener still fires.
        button_close.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return false;
            }
        });

        webView = findViewById(FAConst.Image.ID_WEBVIEW);
        FAUtils.setupWebView(webView, new ImageWebViewClient(), new WebChromeClient(), 100);

        try {
            // URLEncoder does form encoding; the replacements turn + into %20 and restore ! ' ( )
            // ~, so a b(1).png becomes a%20b(1).png instead of a+b%281%29.png.
            String encodedUrl = URLEncoder.encode(getIntent().getStringExtra("image_url"),"UTF-8")
                    .replaceAll("\\+", "%20")
                    .replaceAll("\\%21", "!")
                    .replaceAll("\\%27", "'")
                    .replaceAll("\\%28", "(")
                    .replaceAll("\\%29", ")")
                    .replaceAll("\\%7E", "~");

            String url = FAApiType.IMAGE.destination(null) + "?image_url=" + encodedUrl;
            webView.loadUrl(url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final String project_id = getIntent().getStringExtra("id");
        ScreenshotDisabler.Target target = new ScreenshotDisabler.Target(ImageActivity.this, new Handler(), "interview") {
            @Override
            protected String getResearchOrProjectId() {
                return project_id;
            }
        };

        ScreenshotDisabler.disableAndLogScreenshot(target);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clients are cleared before destroy, and the field is nulled so this teardown cannot run
        // twice.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
    }

    private void close() {
        finish();
        overridePendingTransition(FAConst.Close.ANIM_ENTER, FAConst.Close.ANIM_EXIT);
    }

    private class ImageWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels every link navigation inside the page, so the WebView stays
            // on the image; the initial loadUrl does not pass through here.
            return true;
        }
    }
}
