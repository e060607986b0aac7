/*
 * Shows the archive as a full-screen web page loaded from FAApiType.ARCHIVE with the stored login
 * token. The close button and the Back key close it with a fade-in and slide-down animation. The
 * page cannot navigate anywhere by itself. SSL errors go to FAUtils first and fall back to the
 * default handling.
 */
package com.braridex.android;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.braridex.appspecific.FAModel;
import com.braridex.appspecific.FAUtils;
import com.braridex.sprint.FAApiType;

public class ArchiveActivity extends AppCompatActivity {
	private WebView webView;

	private Button button_close;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_archive);

		// 閉じるボタン表示＋イベント
		button_close = findViewById(R.id.button_close_arch);
		button_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		// Returning false leaves the touch unconsumed, so the click listener above still fires.
		button_close.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent me) {
				return false;
			}
		});

		webView = findViewById(R.id.wv_Arch);

		FAUtils.setupWebView(webView, new ArchiveWebViewClient(), new WebChromeClient(), 100);

		String token = FAModel.sharedInstance().getToken();
		// Without a token nothing is loaded and the web view stays blank.
		if(token != null) {
			webView.loadUrl(FAApiType.ARCHIVE.destination(token));
		}


	}

	@Override
	protected void onDestroy() {
		if(webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}

	private void close() {
		finish();
		// Runs right after finish() so this exit animation replaces the default one.
		overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down is checked: Back closes with the custom animation and Menu is swallowed,
		// while every other event, key-up included, goes to the default dispatch.
		switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_BACK:
						close();
						return true;
					case KeyEvent.KEYCODE_MENU:
						return true;
				}
				break;
		}
		return super.dispatchKeyEvent(event);
	}

	private class ArchiveWebViewClient extends WebViewClient {
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// When FAUtils does not take the error, the default WebViewClient handling cancels the
			// load.
			if(!FAUtils.handleSslError(ArchiveActivity.this, handler, error)) {
				super.onReceivedSslError(view, handler, error);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)  {
			// Returning true cancels each navigation the page starts, so links never leave the
			// archive page, while the initial loadUrl is not routed here.
			return true;
		}
	}

}//end class
