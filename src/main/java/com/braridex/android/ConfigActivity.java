/*
 * Settings screen that shows the bundled config.html page and turns its link taps into
 * ModalActivity screens for account, point, help and news pages. It reports back to its caller
 * through the result intent's "result" extra. That extra is "close" for the close button or Back,
 * and "logout" after a confirmed logout or when a modal returns with the token cleared. Modals are
 * opened with REQUEST_CODE so that onActivityResult can check the token when they finish.
 */
package com.braridex.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.braridex.appspecific.FAModel;
import com.braridex.appspecific.FAUtils;
import com.braridex.sprint.FAApi;

public class ConfigActivity extends AppCompatActivity {
	private WebView webView;

	private Button button_logout;

	private Button button_close;

	/**
	 * Request code for every ModalActivity launched from the page; onActivityResult matches on it.
	 */
	private final int REQUEST_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_config);

		// ログアウトボタン表示＋イベント
		button_logout = findViewById(R.id.button_logout);
		button_logout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logout();
			}
		});
		// Returning false leaves the touch unconsumed, so the click listener still fires.
		button_logout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent me) {
				return false;
			}
		});

		// 閉じるボタン表示＋イベント
		button_close = findViewById(R.id.button_close_config);
		button_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		button_close.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent me) {
				return false;
			}
		});

		webView = findViewById(R.id.wv_Config);

		FAUtils.setupWebView(webView, new ConfigWebViewClient(), new WebChromeClient(), 100);

		webView.loadUrl("file:///android_asset/config.html");
	}

	@Override
	protected void onDestroy() {
		if(webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}

	private void close() {
		// The caller reads the "result" extra, where "close" means the user simply left the
		// screen.
		Intent intent = new Intent();
		intent.putExtra("result", "close");
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
	}

	private void logout() {
		new AlertDialog.Builder(this)
			.setTitle("ログアウトしますか?")
			.setPositiveButton("はい", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// TokenRefreshService is called while the token is still stored, and only then
					// is the token cleared.
					TokenRefreshService.sendRegistrationToServer(true);
					FAModel.sharedInstance().setToken(null);
					Intent intent = new Intent();
					intent.putExtra("result", "logout");
					setResult(Activity.RESULT_OK, intent);
					finish();
					overridePendingTransition(0, 0);
				}
			})
			.setNegativeButton("いいえ", null)
		    .show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the token is gone when a modal returns OK, this screen finishes with the same
		// "logout" result as its own logout path; otherwise it stays open.
		if(requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			if(FAModel.sharedInstance().getToken() == null) {
				Intent intent = new Intent();
				intent.putExtra("result", "logout");
				setResult(Activity.RESULT_OK, intent);
				finish();
				overridePendingTransition(0, 0);
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back on key-down leaves through close(), so it reports "close", and Menu is swallowed.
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

	private class ConfigWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)  {
			// Parses the tapped URL into an FAApi whose type picks the target page; types not
			// listed below are ignored.
			FAApi api = FAApi.of(url);
			switch (api.type) {
				case POINTHISTORY:
				case POINTEXCHANGE_HISTORY:
				case POINTEXCHANGE:
				case POINTLIMIT:
				case REGISTUPDATE:
				case CHANGEEMAIL:
				case CHANGEPASS:
				case FAQ:
				case INQUIRY:
				case UNSUBSCRIPTION:
				case NEWS:
				case INFORMATION:
				case ABOUNT: {
					String token = FAModel.sharedInstance().getToken();
					// Without a token no modal opens; with one, the modal gets the type's title,
					// its header image and a URL built with the token.
					if(token != null) {
						Intent intent = new Intent(ConfigActivity.this, ModalActivity.class);
						intent.putExtra("title", api.type.getTitle());
						intent.putExtra("image", ModalActivity.getImagePath(api.type));
						intent.putExtra("url", api.type.destination(token));
						startActivityForResult(intent, REQUEST_CODE);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
					break;
				}
			}
			// Always true, so the web view never follows a link itself and config.html stays
			// loaded.
			return true;
		}
	}

}//end class
