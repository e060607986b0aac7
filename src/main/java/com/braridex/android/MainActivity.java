/*
 * Runs the app's main tabbed screen, in which a ViewFlipper holds three WebViews (my page,
 * profile, notices), each inside a pull-to-refresh layout, and the tab buttons switch between
 * children 0, 1 and 2. Pages load lazily: each needRefresh flag records whether its view must load
 * the next time its tab is shown, and results from child activities set those flags or show
 * placeholder pages. Two custom WebViewClients turn special links, parsed by FAApi, into activity
 * launches or reloads. They also fetch the home and profile pages themselves through OkHttp, so
 * HTTP errors, an account-ban header and maintenance redirects become dialogs and a blank page.
 * The sprint status number in the shared FAModel decides whether the sprint or interview screen
 * opens and whether broadcasts reload the pages, and a background request shows the notices badge.
 */
package com.braridex.android;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.braridex.appspecific.FAConst;
import com.braridex.appspecific.FAModel;
import com.braridex.appspecific.FAUtils;
import com.braridex.sprint.AnalyticsWebInterface;
import com.braridex.sprint.ChiMulti;
import com.braridex.sprint.FAApi;
import com.braridex.sprint.FAApiType;
import com.braridex.sprint.FAPermissionManager;
import com.braridex.sprint.InterviewActivity;
import com.braridex.sprint.SprintActivity;
import com.braridex.sprint.SprintUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    private WebView mypage_webView;

    private WebView profile_webView;
    private SwipeRefreshLayout mypage_SwipeRefreshLayout;
    private SwipeRefreshLayout profile_SwipeRefreshLayout;

    private WebView information_webView;
    private SwipeRefreshLayout information_SwipeRefreshLayout;

    private Handler mHandler;
    private ViewFlipper viewSwitcher;

    /**
     * Each flag starts true so that its tab loads the first time it is shown; the load methods
     * clear it, and the unload methods set it again so that the tab reloads when it is next
     * displayed.
     */
    private boolean needRefreshHome = true;
    private boolean needRefreshProfile = true;
    private boolean needRefreshInfo = true;

    /**
     * Set from a successful research activity result, appended once to the next home URL by
     * loadMypage, then cleared.
     */
    private String re_id = null;

    /**
     * Request codes tell onActivityResult which child screen returned; code 5 is used only for the
     * notification permission callback.
     */
    private final int REQUEST_CODE_RESEARCH = 1;
    private final int REQUEST_CODE_CONFIG = 2;
    private final int REQUEST_CODE_SPRINT = 3;
    private final int REQUEST_CODE_INTERVIEW = 4;
    private final int REQUEST_CODE_NOTIFICATION_PERMISSION = 5;

    private TextView badge;

    private ImageButton button_config;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FAUtils.showReviewModal(FAApiType.REVIEW_1.getReviewPlace(), this, this);

        setContentView(R.layout.activity_main);

        mHandler = new Handler();

        // マイページ
        mypage_SwipeRefreshLayout = findViewById(R.id.srl_Mypage);
        mypage_SwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // mHandler was created on the UI thread in onCreate, so posting queues the load to
                // run on that thread after the refresh callback has returned.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadMypage();
                    }
                });
            }
        });

        mypage_webView = findViewById(R.id.wb_Mypage);
        // Only the my-page view exposes AnalyticsWebInterface to page scripts, under that exact
        // JavaScript name.
        FAUtils.setupWebView(mypage_webView, new MyPageWebViewClient(), new WebChromeClient(), 100);
        mypage_webView.addJavascriptInterface(new AnalyticsWebInterface(this), "AnalyticsWebInterface");

        // プロフィール
        profile_SwipeRefreshLayout = findViewById(R.id.srl_Profile);
        profile_SwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadProfile(FAApiType.PROFILE);
                    }
                });
            }
        });

        profile_webView = findViewById(R.id.wb_Profile);
        FAUtils.setupWebView(profile_webView, new ProfileWebViewClient(), new WebChromeClient(), 100);

        // お知らせ
        information_SwipeRefreshLayout = findViewById(R.id.srl_Info);
        information_SwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadInformation(FAApiType.INFORMATION);
                    }
                });
            }
        });

        information_webView = findViewById(R.id.wb_Info);
        // The notices view gets a plain WebViewClient, so its links, SSL errors and server errors
        // are not intercepted the way the other two views' are.
        FAUtils.setupWebView(information_webView, new WebViewClient(), new WebChromeClient(), 100);

        button_config = findViewById(R.id.button_config);
        button_config.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                config();
            }
        });
        // Returning false leaves the touch unconsumed, so the click listener above still fires.
        button_config.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        viewSwitcher = findViewById(R.id.viewSwitcher1);
        // Shows the home tab, and because needRefreshHome starts true, this also loads my page at
        // once.
        changeView(0);

        // A non-zero sprint status left in the model reopens the stored project; passing "0" as
        // multi means openSprint picks the interview screen only when the status is or becomes 3,
        // and otherwise the sprint screen.
        if (FAModel.sharedInstance().getSprintStatus() > 0) {
            openSprint(FAModel.sharedInstance().getSprintProjectId(), "0");
        }

        FAUtils.registerFirebaseMessagingReceiver(this, receiver);

        badge = findViewById(R.id.badgeText);
        // Runs after badge is looked up, because the check may change its visibility right away.
        checkInformationBadge();

        FAPermissionManager.Notification.request(this, REQUEST_CODE_NOTIFICATION_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the answer to the notification request made at the end of onCreate is forwarded.
        if (requestCode == REQUEST_CODE_NOTIFICATION_PERMISSION) {
            FAPermissionManager.Notification.checkDetermined(this, permissions, grantResults);
        }
    }

    // ブロードキャスト受信時に再読み込みする
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    @Override
    protected void onDestroy() {
        // The null checks cover views never assigned; once destroyed, the WebViews must not be
        // used again.
        unregisterReceiver(receiver);
        if (mypage_webView != null) {
            mypage_webView.destroy();
        }
        if (profile_webView != null) {
            profile_webView.destroy();
        }
        if (information_webView != null) {
            information_webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Handles navigation and the home-page fetch for the my-page view.
     */
    private class MyPageWebViewClient extends WebViewClient {
            // URL読み込み処理
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every case ends by returning true, so the WebView never loads the clicked URL
                // itself; only the exact maintenance URL returns false and is loaded normally.
                FAApi api = FAApi.of(url);
                switch (api.type) {
                    case FAQ:
                    case REGISTUPDATE:
                        // Without a token, nothing opens, but the link is still suppressed.
                        String token = FAModel.sharedInstance().getToken();
                        if (token != null) {
                            Intent intent = new Intent(MainActivity.this, ModalActivity.class);
                            intent.putExtra("title", api.type.getTitle());
                            intent.putExtra("image", ModalActivity.getImagePath(api.type));
                            intent.putExtra("url", api.type.destination(token));
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                        break;
                    case SPRINT:
                        // The chi values are stored before openSprint runs, because openSprint
                        // reads chiDirect to decide whether to move the status to 3.
                        FAModel.sharedInstance().setChiDirect(api.paramOf("chi_direct"));
                        FAModel.sharedInstance().setChiMulti(ChiMulti.of(api.paramOf("chi_multi")));
                        openSprint(api.paramOf("id"), api.paramOf("auto_multi"));
                        break;
                    case ARCHIVE:
                        Intent intent = new Intent(MainActivity.this, ArchiveActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
                        break;
                    case RELOAD:
                        loadMypage();
                        break;
                    case REFUSE:
                    {
                        // The token is URL-encoded and joined with fixed ver and sprintRefuse
                        // values, the device SDK level and the link's id; with SDK 33 and id 42,
                        // the query ends "&android_sdk=33&project_id=42".
                        String param = "?token=" + Uri.encode(FAModel.sharedInstance().getToken()) + "&ver=2&sprintRefuse=1&android_sdk=" + Build.VERSION.SDK_INT + "&project_id=" + api.paramOf("id");
                        mypage_webView.loadUrl("https://monitor.example/mobile_app/monitor/index.php" + param);
                    }
                        break;
                    case SOCIAL_ENQUETE:
                    case VIDEO_ENQUETE:
                        String token2 = FAModel.sharedInstance().getToken();
                        if (token2 != null) {
                            // Opened for a result, so on return the profile is unloaded and any
                            // re_id is taken for the next my-page load.
                            Intent intent1 = new Intent(MainActivity.this, ResearchActivity.class);
                            intent1.putExtra("url", api.type.destination(token2));
                            startActivityForResult(intent1, REQUEST_CODE_RESEARCH);
                            overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
                        }
                        break;
                    case UPDATE_CANCEL:
                    {
                        String token3 = FAModel.sharedInstance().getToken();
                        mypage_webView.loadUrl(FAApiType.UPDATE_CANCEL.destination(token3));
                    }
                        break;
                    case UNKNOWN:
                        // Unknown links go one of three ways: an exact maintenance URL raises the
                        // alert, survey-answer links open the research screen, and anything else
                        // goes to an external viewer.
                        if (url.equals(FAApiType.MAINTENANCE.destination(null))) {
                            // maintenance
                            FAUtils.alertMaintenance(mHandler, MainActivity.this);
                            return false;
                        }
                        else if (url.startsWith("https://survey.example/ans/pc/?key=")) {
                            // アンケートページ
                            Intent intent1 = new Intent(MainActivity.this, ResearchActivity.class);
                            // The matched prefix already carries a query string, so the extra
                            // parameter is joined with an ampersand.
                            intent1.putExtra("url", url + "&mode=mobile_app");
                            startActivityForResult(intent1, REQUEST_CODE_RESEARCH);
                            overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
                        }
                        else  {
                            // 外部ブラウザ
                            Uri uri = Uri.parse(url);
                            Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                startActivity(intent1);
                            } catch (ActivityNotFoundException e) {
                                // With no app to handle the link, it is only logged and the tap
                                // does nothing.
                                Log.d("MainActivity", e.toString());
                            }
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }

            // 通信サーバーエラーを制御
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,String url)  {
                // WebView calls this off the UI thread, which is why the blocking execute() is
                // allowed here; only the exact home URL for the current token is fetched, and any
                // other request returns null to load normally.
                String token =  FAModel.sharedInstance().getToken();

                if (token != null) {
                    String urlPath = FAApiType.HOME.destination(token);
                    if (url.equals(urlPath)) {
                        try {
                            Request request = new Request.Builder().url(url).build();
                            Response response = FAUtils.createOkClient().newCall(request).execute();

                            // A 401 counts as a ban only when a header named x-js-fastask-status
                            // (compared case-insensitively) equals ban-account; any other 401
                            // falls through to the generic error branch below.
                            if (response.code() == 401) {
                                for (int i = 0; i < response.headers().size(); i++) {
                                    if (response.headers().name(i).toLowerCase().equals("x-js-fastask-status") &&
                                            response.headers().get(response.headers().name(i)).equals("ban-account")) {
                                        onAccountBanError(mypage_webView);
                                        response.close();
                                        return getBlankResource();
                                    }
                                }
                            }

                            // Any status of 400 or above shows the retry dialog and replaces the
                            // page with the blank asset.
                            if (response.code() >= 400) {
                                // No; 4xx  Client Error
                                // No; 5xx  Server Error
                                onError(mypage_webView);
                                response.close();
                                return getBlankResource();
                            }
                            else {
                                // The request of the final response carries the last URL reached,
                                // so a redirect that ended on the maintenance page is caught even
                                // though the home URL was requested.
                                String destination = response.request().url().toString();
                                if (destination.startsWith(FAApiType.MAINTENANCE.destination(null))) {
                                    FAUtils.alertMaintenance(mHandler, MainActivity.this);
                                    response.close();
                                    return  getBlankResource();
                                }

                                // The open body stream is handed to the WebView, which reads it,
                                // so the response is not closed here; the type and charset are
                                // fixed and ignore the server's Content-Type.
                                return new WebResourceResponse("text/html", "utf-8", response.body().byteStream());
                            }
                        } catch (IOException e) {
                            // No response exists on this path, so there is nothing to close.
                            onError(mypage_webView);
                            return getBlankResource();
                        }
                    }
                }
                return null;
            }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // When the helper does not report true, the default WebViewClient handling runs, and
            // that cancels the load.
            if (FAUtils.handleSslError(MainActivity.this, handler, error) != true) {
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Stops the spinner after any finished page, whether a pull or code started the load.
            mypage_SwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Handles navigation and the profile fetch for the profile view, in the same pattern as
     * MyPageWebViewClient but without the ban check.
     */
    private class ProfileWebViewClient extends WebViewClient {
        // URL読み込み処理
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            FAApi api = FAApi.of(url);
            switch (api.type) {
                // Changing the sprint setting loads the profile through that endpoint and marks my
                // page stale, so it reloads the next time the home tab is shown.
                case VALIDATE_SPRINT:
                    loadProfile(FAApiType.VALIDATE_SPRINT);
                    unloadMypage();
                    break;
                case INVALIDATE_SPRINT:
                    loadProfile(FAApiType.INVALIDATE_SPRINT);
                    unloadMypage();
                    break;
                case PROFILE:
                    loadProfile(FAApiType.PROFILE);
                    break;
                case SETTING:
                    String token = FAModel.sharedInstance().getToken();
                    if (token != null) {
                        Intent intent = new Intent(MainActivity.this, ModalActivity.class);
                        intent.putExtra("title", api.type.getTitle());
                        intent.putExtra("image", ModalActivity.getImagePath(api.type));
                        intent.putExtra("url", api.type.destination(token));
                        // Opened with the config request code, so closing settings marks my page
                        // stale and may send the user to login.
                        startActivityForResult(intent, REQUEST_CODE_CONFIG);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                    break;
                case UNKNOWN:
                    // Here the maintenance check is a prefix match; other unknown links fall to
                    // return true and are dropped, not opened externally.
                    if (url.startsWith(FAApiType.MAINTENANCE.destination(null))) {
                        FAUtils.alertMaintenance(mHandler, MainActivity.this);
                        return false;
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        // 通信サーバーエラーを制御
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,String url)  {
            String token =  FAModel.sharedInstance().getToken();

            if (token != null) {
                String urlPath = FAApiType.PROFILE.destination(token);
                if (url.equals(urlPath)) {
                    try {
                        Request request = new Request.Builder().url(url).build();
                        Response response = FAUtils.createOkClient().newCall(request).execute();

                        if (response.code() >= 400) {
                            // No; 4xx  Client Error
                            // No; 5xx  Server Error
                            onError(profile_webView);
                            response.close();
                            return getBlankResource();
                        }
                        else {
                            String destination = response.request().url().toString();
                            if (destination.startsWith(FAApiType.MAINTENANCE.destination(null))) {
                                FAUtils.alertMaintenance(mHandler, MainActivity.this);
                                response.close();
                                return  getBlankResource();
                            }

                            return new WebResourceResponse("text/html", "utf-8", response.body().byteStream());
                        }
                    } catch (IOException e) {
                        onError(profile_webView);
                        return getBlankResource();
                    }
                }
            }
            return null;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (FAUtils.handleSslError(MainActivity.this, handler, error) != true) {
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            profile_SwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void reload() {
        // All three views reload only while the sprint status is 0.
        if (FAModel.sharedInstance().getSprintStatus() == 0) {
            mypage_webView.reload();
            profile_webView.reload();
            information_webView.reload();
        }
    }

    /**
     * Only sets the flag; the current page stays visible until the home tab is shown again.
     */
    private void unloadMypage() {
        needRefreshHome = true;
    }


    /**
     * With re_id "7", the URL becomes the home destination plus "&re_id=7", and the id is cleared
     * so later loads omit it; the flag is cleared even when there is no token.
     */
    private void loadMypage() {
        String token =  FAModel.sharedInstance().getToken();
        if (token != null) {
            String url = FAApiType.HOME.destination(token);
            if (re_id != null) {
                url += "&re_id=" + re_id;
                re_id = null;
            }
            mypage_webView.loadUrl(url);
        }
        needRefreshHome = false;
    }

    private void unloadProfile() {
        // Shows a local placeholder at once, so stale profile content is not seen before the next
        // load.
        profile_webView.loadUrl("file:///android_asset/profile_background.html");
        needRefreshProfile = true;
    }

    private void loadProfile(FAApiType apiType) {
        String token =  FAModel.sharedInstance().getToken();
        if (token != null) {
            profile_webView.loadUrl(apiType.destination(token));
        }
        needRefreshProfile = false;
    }

    private void unloadInfo() {
        information_webView.loadUrl("file:///android_asset/profile_background.html");
        needRefreshInfo = true;
    }

    /**
     * Opening the notices hides the badge and stores the current time, which checkInformationBadge
     * later compares with the server's update time.
     */
    private void loadInformation(FAApiType apiType) {
        String token =  FAModel.sharedInstance().getToken();
        if (token != null) {
            information_webView.loadUrl(apiType.destination(token));
            badge.setVisibility(View.INVISIBLE);
            FAModel.sharedInstance().setInformationCheckTime(getNowDate());

        }
        needRefreshInfo = false;
    }

    /**
     * Index 0 is home, 1 is profile, and any other value is treated as notices; a tab's page loads
     * only when its flag is set.
     */
    private void changeView(int index) {
        viewSwitcher.setDisplayedChild(index);
        Button homeButton = findViewById(R.id.home_button);
        Button userButton = findViewById(R.id.user_button);
        Button infoButton = findViewById(R.id.news_button);

        if (index == 0) {
            changeButtonState(homeButton, FAConst.CURRENT_BUTTON_COLOR);
            changeButtonState(userButton, FAConst.OTHER_BUTTON_COLOR);
            changeButtonState(infoButton, FAConst.OTHER_BUTTON_COLOR);
            if (needRefreshHome) {
                loadMypage();
            }
        } else if (index == 1) {
            changeButtonState(homeButton, FAConst.OTHER_BUTTON_COLOR);
            changeButtonState(userButton, FAConst.CURRENT_BUTTON_COLOR);
            changeButtonState(infoButton, FAConst.OTHER_BUTTON_COLOR);
            if (needRefreshProfile) {
                loadProfile(FAApiType.PROFILE);
            }
        } else {
            changeButtonState(homeButton, FAConst.OTHER_BUTTON_COLOR);
            changeButtonState(userButton, FAConst.OTHER_BUTTON_COLOR);
            changeButtonState(infoButton, FAConst.CURRENT_BUTTON_COLOR);
            if (needRefreshInfo) {
                loadInformation(FAApiType.INFORMATION);
            }
        }
    }

    private void changeButtonState(Button button, int color) {
        button.setTextColor(color);
        // Compound drawables come in left, top, right, bottom order, so index 1 is the top icon,
        // which each tab button must have; SRC_IN recolors the icon while keeping its shape.
        Drawable drawable = button.getCompoundDrawables()[1];
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * First, a non-"0" chiDirect moves the status to 3 unless it is already 3. Then a non-"0"
     * multi or status 3 opens the interview, otherwise a non-null project id opens the sprint. For
     * example, status 1, chiDirect "1" and multi "0" gives status 3 and the interview screen.
     */
    private void openSprint(String projectId, String multi) {
        if (FAModel.sharedInstance().getSprintStatus() != 3) {
            String chiDirect = FAModel.sharedInstance().getChiDirect();
            if (chiDirect != null) {
                if ( ! chiDirect.equals("0") ) {
                    FAModel.sharedInstance().setSprintStatus(3);
                }
            }
        }

        if (multi != null && ! multi.equals("0")) {
            InterviewActivity.startForResult(this, REQUEST_CODE_INTERVIEW, projectId, multi);
        }
        else if (FAModel.sharedInstance().getSprintStatus() == 3) {
            InterviewActivity.startForResult(this, REQUEST_CODE_INTERVIEW, projectId, multi);
        }
        else if (projectId != null) {
            SprintActivity.startForResult(this, REQUEST_CODE_SPRINT, projectId);
        }
    }

    private void config() {
        Intent intent = new Intent(MainActivity.this, ConfigActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CONFIG);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
    }

    /**
     * Each returning screen updates the lazy-load state: research and interview unload the
     * profile, and config marks my page stale. A successful sprint that left status 3 goes
     * straight on to the interview with the stored project id.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_RESEARCH:
                unloadProfile();
                if (resultCode == RESULT_OK) {
                    // A successful research result is expected to carry an intent; its re_id is
                    // sent on the next loadMypage.
                    re_id = data.getStringExtra("re_id");
                }
                break;
            case REQUEST_CODE_CONFIG:
                unloadMypage();
                if (resultCode == RESULT_OK) {
                    // Settings can clear the token; with none left, the app goes to login and this
                    // screen finishes.
                    if (FAModel.sharedInstance().getToken() == null) {
                        // トークンが無い場合はログイン画面へ
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
                break;
            case REQUEST_CODE_SPRINT:

                if (resultCode == RESULT_OK && FAModel.sharedInstance().getSprintStatus() == 3) {
                    InterviewActivity.startForResult(this, REQUEST_CODE_INTERVIEW, FAModel.sharedInstance().getSprintProjectId(), null);
                }
                break;
            case REQUEST_CODE_INTERVIEW:
                unloadProfile();
                break;
        }
    }

    /**
     * The button is matched by view identity; any view other than the home and notices buttons
     * selects the profile tab.
     */
    public void clicked(View view) {
        if (view == findViewById(R.id.home_button)) {
            changeView(0);
        }
        else if (view == findViewById(R.id.news_button)) {
            changeView(2);
        }
        else {
            changeView(1);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled: menu is swallowed, and back sends the task to the
        // background instead of finishing, so the three WebViews keep their state; all other
        // events go to the superclass.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(event.getKeyCode()) {
                case KeyEvent.KEYCODE_MENU:
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    moveTaskToBack(true);
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (viewSwitcher.getDisplayedChild() == 0) {
            loadMypage();
        }
        else {
            loadProfile(FAApiType.PROFILE);
        }
    }

    /**
     * Called from the background intercept thread, so the dialog goes through mHandler, and its
     * button posts loading the local reload page into the view that failed.
     */
    private void onError(WebView webView) {
        SprintUtils.alertError(mHandler, this, new DialogInterface.OnClickListener() {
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
    }

    /**
     * Same flow as onError, but with the account-ban dialog.
     */
    private void onAccountBanError(WebView webView) {
        FAUtils.alertBanError(mHandler, this, new DialogInterface.OnClickListener() {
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
    }

    /**
     * Returned to the WebView in place of the failed page; if the asset cannot be opened, null
     * lets the WebView load the URL normally.
     */
    private WebResourceResponse getBlankResource() {
        try {
            return new WebResourceResponse("text/html", "utf-8", getAssets().open("blank.html"));
        } catch (IOException ee) {
            return null;
        }
    }

    /**
     * Uses the same pattern that checkInformationBadge parses, in the default time zone, so the
     * stored value round-trips exactly.
     */
    public String getNowDate(){
        final DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        final Date date = new Date(System.currentTimeMillis());
        return df.format(date);
    }

    /**
     * With no stored check time, the badge shows without any request. Otherwise, with a token, an
     * asynchronous GET fetches the notices update time, and the badge shows if that time is
     * strictly later than the last check.
     */
    public void checkInformationBadge() {

        String lastCheckTime = FAModel.sharedInstance().getInformationCheckTime();
        if ( lastCheckTime == null) {
            badge.setVisibility(View.VISIBLE);
            return;
        }

        // お知らせ更新時間と前回のお知らせ確認時間を比較する
        String token = FAModel.sharedInstance().getToken();
        if (token != null) {
            try {
                String urlPath = FAApiType.CHECK_INFORMATION.destination(token);

                Request request = new Request.Builder()
                                        .url(urlPath)
                                        .get()
                                        .build();
                FAUtils.createOkClient().newCall(request).enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d("Audition", e.toString());

                        SprintUtils.alertError(mHandler, MainActivity.this, null);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // A false result from the shared response check ends handling here,
                        // leaving the badge unchanged.
                        if (SprintUtils.checkHttpResponse(response, mHandler, MainActivity.this) == false) {
                            return;
                        }

                        try {
                            JSONObject json = new JSONObject(response.body().string());
                            // For example, an update one second later than the stored check time
                            // shows the badge, while an equal time does not, because after() is
                            // strict.
                            SimpleDateFormat sim = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            try {
                                Date targetDate1 = sim.parse(lastCheckTime);
                                Date updateDate = sim.parse(json.getString("UpdateTime"));

                                if (updateDate.after(targetDate1) == true) {
                                    // 前回確認時間より新しい場合
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    badge.setVisibility(View.VISIBLE);
                                                }});
                                        }
                                    }).start();
                                }
                            } catch (ParseException e) {
                                // A time that cannot be parsed is only printed, leaving the badge
                                // as it was, whereas malformed JSON shows the error dialog.
                                e.printStackTrace();
                            }


                        } catch (JSONException e) {
                            Log.d("Login", e.toString());

                            SprintUtils.alertError(mHandler, MainActivity.this, null);
                        }
                    }
                });
            } catch (Exception e) {
                Log.d("Login", e.toString());
                SprintUtils.alertError(mHandler, this, null);
            }
        }
    }
}
