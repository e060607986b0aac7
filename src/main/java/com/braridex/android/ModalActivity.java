/*
 * Shows a web page in a modal screen with a close button and, when a title extra is given, a
 * centered header made of an optional asset icon and a bold title. onCreate reads the title,
 * image, url, initialScale and register extras, builds the header, sets up the WebView with
 * ModalWebViewClient and calls load. load either renders a bundled about page with the app version
 * filled in or loads the url directly. ModalWebViewClient routes each link by its FAApi type and
 * the register flag: some links stay in the WebView, some open a nested ModalActivity through
 * moveToActivity, and the rest go to an external app.
 */
package com.braridex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braridex.appspecific.FAModel;
import com.braridex.appspecific.FAUtils;
import com.braridex.sprint.FAApi;
import com.braridex.sprint.FAApiType;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/*
  モーダルにWebViewを表示する。
 */
public class ModalActivity extends AppCompatActivity {

    /**
     * Inflated from the layout and destroyed in onDestroy; both load and the link handler drive
     * it.
     */
    private WebView webView;
    /**
     * Kept from the url extra so that a RELOAD link can run load again on the modal's original
     * target rather than on the current page.
     */
    private String url;
    /**
     * Read once from the extra, and false when the extra is absent. It selects which rule set
     * shouldOverrideUrlLoading applies, and moveToActivity passes it on to every nested modal, so
     * a chain of modals stays in the same mode.
     */
    private boolean register;//登録プロセス中か

    /**
     * Created in onCreate, so it is bound to the main thread's looper; it is handed to
     * FAUtils.alertMaintenance.
     */
    private Handler mHandler;
    private FrameLayout frameLayout;

    /**
     * Request code passed to startActivityForResult for the nested modals opened by
     * moveToActivity.
     */
    private final int REQUEST_CODE = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modal);

        mHandler = new Handler();

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String image = intent.getStringExtra("image");
        register = intent.getBooleanExtra("register", false);

        frameLayout = findViewById(R.id.frame_modal);

        // The header is built only when a title is given, so an image extra without a title shows
        // nothing.
        if (title != null) {
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            linearLayout.setLayoutParams(layoutParams);

            if (image != null) {
                try {
                    ImageView iv = new ImageView(this);
                    // The image extra is a path inside the app's assets, such as images/user.png
                    // from getImagePath. If it cannot be opened, the failure is logged and the
                    // header keeps just the title.
                    InputStream istr = getAssets().open(image);
                    Drawable drawable = Drawable.createFromStream(istr, null);
                    istr.close();
                    iv.setImageDrawable(drawable);
                    // These sizes are raw pixels, not dp: an 80 by 80 icon with a 20 px gap before
                    // the title.
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(80, 80);
                    layoutParams2.setMargins(0, 0, 20, 0);
                    iv.setLayoutParams(layoutParams2);
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    linearLayout.addView(iv);
                } catch (IOException e) {
                    Log.d("ModelActivity", e.toString());
                }
            }

            TextView tv = new TextView(this);
            tv.setText(title);
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams1.setMargins(0, 8, 0, 0);
            tv.setLayoutParams(layoutParams1);
            tv.setBackgroundColor(Color.TRANSPARENT);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setTextColor(Color.BLACK);
            // 16 is in sp, the default unit of setTextSize(float).
            tv.setTextSize(16);
            linearLayout.addView(tv);

            frameLayout.addView(linearLayout);
        }


        webView = findViewById(R.id.wv_Modal);
        // Defaults to 100 when the caller sends no scale; moveToActivity forwards
        // FAApiType.getInitialScale here.
        int initialScale = getIntent().getIntExtra("initialScale", 100);
        // The client is attached before load runs, so later link taps from the first page already
        // go through ModalWebViewClient.
        FAUtils.setupWebView(webView, new ModalWebViewClient(), new WebChromeClient(), initialScale);
        url = getIntent().getStringExtra("url");
        load();

        Button btn = findViewById(R.id.button_close_modal);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // Returning false leaves the touch unconsumed, so the click listener above still fires.
        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (webView != null) webView.destroy();

        super.onDestroy();
    }

    /**
     * Does nothing when url is null. A url equal to the ABOUNT destination is never fetched.
     * Instead, the bundled about_fastask.html asset is read, its version placeholder is filled in,
     * and the HTML is rendered with url as the base URL, so relative links resolve against it. Any
     * other url is loaded as it is.
     */
    private void load() {
        if (url != null) {
            if (url.equals(FAApiType.ABOUNT.destination(null))) {

                InputStream input = null;
                BufferedReader reader = null;

                try {
                    input = getAssets().open("about_fastask.html");

                    // Without a charset, InputStreamReader uses the platform default, which is
                    // UTF-8 on Android.
                    reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder buf = new StringBuilder();

                    String str;
                    // readLine strips the line breaks, so the lines are joined with nothing
                    // between them.
                    while ((str = reader.readLine()) != null) {
                        buf.append(str);
                    }

                    // 端末のバージョンを入れる
                    String html = buf.toString();
                    // Every occurrence of the placeholder is replaced; getVersion yields error
                    // when the package lookup fails.
                    html = html.replace("{$version}", getVersion());

                    webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", "");
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The reader wraps the same stream, so closing either one closes the asset;
                    // the second close is then harmless.
                    try {
                        if (input != null) {
                            input.close();
                        }
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                webView.loadUrl(url);
            }
        }
    }

    /**
     * The close button, the back key and a CLOSE link all end here, returning RESULT_OK with
     * result set to close. The transition is set right after finish so the modal slides out to the
     * right.
     */
    private void close() {
        Intent intent = new Intent();
        intent.putExtra("result", "close");
        setResult(Activity.RESULT_OK, intent);

        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Returning false lets the WebView load the link itself, and returning true means the app has
     * handled it. The register flag chooses between two rule sets.
     */
    private class ModalWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {

            // api.type picks the case. UNKNOWN means the URL is not one of the app's command
            // types, so it is matched below by prefix.
            FAApi api = FAApi.of(url);
            //
            // 登録プロセス中の場合
            //
            if (register) {
                // In registration mode, only CLOSE and UNKNOWN are acted on; every other type is
                // swallowed, because the block ends with return true.
                switch (api.type) {
                    // 画面を閉じる
                    case CLOSE:
                        close();
                        break;

                    case UNKNOWN:
                        // The prefix checks run in this order and the first match wins, so an
                        // earlier prefix shadows any later one it also matches.
                        if (url.startsWith(FAApiType.MAINTENANCE.destination(null))) {
                            FAUtils.alertMaintenance(mHandler, ModalActivity.this);
                            return true;
                        }
                        else if (url.startsWith(FAApiType.KIYAKU.destination(null))) {
                            moveToActivity(FAApiType.KIYAKU);
                            return true;
                        }
                        else if (url.startsWith(FAApiType.PRIVACY.destination(null))) {
                            moveToActivity(FAApiType.PRIVACY);
                            return true;
                        }
                        else if (url.startsWith("https://www.survey-panel.example/guest/faq.html")) {
                            moveToActivity(FAApiType.FAQ);
                            return true;
                        }
                        else if (url.startsWith("https://www.survey-panel.example/m/registration/") || url.startsWith("http://www.survey-panel.example/m/registration/")) {
                            return false;
                        }
                        else if (url.startsWith("https://docs.board-host.example/doc/survey-panel/")) {
                            return false;
                        }
                        else {
                            // Any other link goes to whatever app handles ACTION_VIEW. If there is
                            // none, the tap is only logged and dropped.
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Log.d("ModelActivity", e.toString());
                            }
                        }
                        break;

                    default:
                        break;
                }
                return true;
            }

            //
            // 登録済みユーザの場合
            //
            if (api.type == FAApiType.UNKNOWN) {
                if (url.startsWith(FAApiType.MAINTENANCE.destination(null))) {
                    FAUtils.alertMaintenance(mHandler, ModalActivity.this);
                    return true;
                }
                else if (url.equals(FAApiType.UNSUBSCRIBED.destination(null))) {
                    FAModel.sharedInstance().setToken(null);
                    return false;
                }
                else if (url.startsWith("https://www.survey-panel.example/mobile_app/")) {
                    return false;
                }
                else if (url.startsWith("https://www.survey-panel.example/guest/faq.html")) {
                    // The tapped link is replaced by the FAQ destination built with a null token.
                    webView.loadUrl(FAApiType.FAQ.destination(null));
                    return true;
                }
                else if (url.startsWith("https://www.survey-panel.example/inquiry/")) {
                    // The inquiry page is rebuilt with the token and the app version in place of the
                    // tapped link. Without a token nothing new is loaded and the link loads as it
                    // is. version stays null if the package lookup fails.
                    String token = FAModel.sharedInstance().getToken();
                    if (token != null) {
                        Context context = getApplicationContext();
                        PackageManager manager = context.getPackageManager();
                        String version = null;
                        try {
                            PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                            version = info.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        webView.loadUrl(FAApiType.INQUIRY.destination(token, null, version));
                        return true;
                    }
                    return false;
                }
                else if (url.startsWith(FAApiType.PRIVACY.destination(null))) {
                    moveToActivity(FAApiType.PRIVACY);
                    return true;
                }
                else if (url.startsWith("https://docs.board-host.example/doc/survey-panel/")) {
                    return false;
                }
                else {
                    // Unmatched links open in an external app, and the tap is only logged when no
                    // app can handle them.
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.d("ModelActivity", e.toString());
                    }
                }
            } else {
                switch (api.type) {
                    // REGISTUPDATE, INQUIRY, KIYAKU and PRIVACY fall through to one nested modal
                    // for that type.
                    case REGISTUPDATE:
                    // お問い合わせ画面
                    case INQUIRY:

                    // 利用規約・プライバシーポリシー
                    case KIYAKU:
                    case PRIVACY:
                        moveToActivity(api.type);
                        break;

                    case LICENSE:
                        // Opens the open-source licence list screen, passing the type's title as
                        // the title extra.
                        Intent intent = new Intent(ModalActivity.this, OssLicensesMenuActivity.class);
                        intent.putExtra("title", api.type.getTitle());
                        startActivity(intent);
                        break;

                    // 外部ブラウザで開く
                    case PEX:
                        Uri uri = Uri.parse(api.type.destination(null));
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        break;

                    case RELOAD:
                        // Reloads the original url from the intent, not the page currently shown.
                        load();
                        break;

                    //リマインダー設定
                    case REMINDER:
                        uri = Uri.parse(FAApiType.REMINDER.destination(null));
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        break;

                    case FAQ:
                    default:
                        // FAQ and every type not listed above reload the FAQ with the token;
                        // without a token the tap does nothing.
                        String token = FAModel.sharedInstance().getToken();
                        if (token != null) {
                            webView.loadUrl(FAApiType.FAQ.destination(token));
                        }
                        break;
                }
            }
            // Command links are always consumed here, whether or not a case acted on them.
            return true;
        }
    }

    /**
     * Opens another ModalActivity on top of this one for the given type, carrying its title, icon
     * path, token-built destination, initial scale and the current register flag. It acts only
     * when a token is stored or registration is in progress; otherwise the tap does nothing.
     * During registration the token can be null, and destination then receives null.
     */
    private void moveToActivity(FAApiType type) {
        String token = FAModel.sharedInstance().getToken();
        if (token != null || register) {
            Intent intent = new Intent(ModalActivity.this, ModalActivity.class);
            intent.putExtra("title", type.getTitle());
            // getImagePath returns null for types without an icon, and the new modal then shows
            // only the title.
            intent.putExtra("image", getImagePath(type));
            intent.putExtra("url", type.destination(token));
            intent.putExtra("initialScale", type.getInitialScale());
            intent.putExtra("register", register);
            startActivityForResult(intent, REQUEST_CODE);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Maps a type to its header icon path inside the assets. ABOUNT and ABOUNT2 share one icon,
     * and any type not listed gives null.
     */
    static String getImagePath(FAApiType type) {
        switch (type) {
            case USER:
                return "images/user.png";

            case COIN:
                return "images/coin.png";

            case PASS:
                return "images/pass.png";

            case INQUIRY:
                return "images/inquiry.png";

            case ADDRESS:
                return "images/address.png";

            case ABOUNT:
            case ABOUNT2:
                return "images/about.png";

            case ZENGINZAIRYO:
                return "images/info.png";

            case HISTORY:
                return "images/changehistory.png";

            case CHEXCHANGE:
                return "images/exchange.png";

            case EXPIRYDATE:
                return "images/expirydate.png";

            case WITHDRAWAL:
                return "images/withdrawal.png";

            default:
                return null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are intercepted; up events and all other keys pass to the default
        // dispatch.
        int action = event.getAction();
        if(action == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();

            // バックキーは閉じるとする
            if( keyCode == KeyEvent.KEYCODE_BACK ) {
                close();
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_MENU){
                // MENUボタンは無視する
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * versionNameを取得
     * @return versionName
     */
    private String getVersion() {
        // Read only by load, which puts the result into the about page in place of the version
        // placeholder.
        String version = "";
        Context context = this.getApplicationContext();
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "error";
            e.printStackTrace();
        }

        return version;
    }
}
