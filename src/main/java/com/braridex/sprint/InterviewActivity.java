/*
 * Runs one interview screen in which a web page drives the session and native controls feed it.
 * `load` builds the interview URL from the stored token, domain, project id and optional flags.
 * The page then talks back by navigating to special URLs, which `InterviewWebViewClient` sorts by
 * `FAApi` type instead of loading. Native code talks to the page through `javascript:` URLs: typed
 * text, sent messages, uploaded photos and link-view log events. A second WebView shows outside
 * links by trading layout params with the chat WebView, and each finished page load fetches sprint
 * status to restart a one-second countdown. The views must be set up before `load`, and photo
 * uploads use the `opensourceToken` that only a START_INTERVIEW navigation supplies.
 */
package com.braridex.sprint;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentActivity;

import com.braridex.appspecific.FAConst;
import com.braridex.appspecific.FAModel;
import com.braridex.appspecific.FAUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the message box as a `TextWatcher` and to chatbox height changes as a
 * `ViewHeightListener`, and serves as a `SprintHost` that can show permission alerts and hand out
 * itself as a `FragmentActivity`.
 */
public class InterviewActivity extends AppCompatActivity implements TextWatcher, InterviewLinearLayout.ViewHeightListener, SprintHost {

    private static final String LOG_TAG = "InterviewActivity";

    /**
     * `adjustMessageHeight` clamps the message box to these bounds: a text layout 40 high becomes
     * 80, one 350 high becomes 200, and one 120 high stays 120.
     */
    private static final int MESSAGE_MAX_HEIGHT = 200, MESSAGE_MIN_HEIGHT = 80;
    /**
     * Both request codes are checked before acting on a result. `REQUEST_PERMISSION` is also given
     * to `FANative`, so its permission requests come back under the same code.
     */
    private static final int REQUEST_CAPTURE_IMAGE = 1;
    private static final int REQUEST_PERMISSION = 2;

    /**
     * Starts the screen with the project id, the current token and, only when `autoMulti` is
     * non-null, the auto-multi flag, then plays the `FAConst.Open` transition.
     */
    public static void startForResult(Activity activity, int requestCode, String id, String autoMulti) {
        Intent intent = new Intent(activity, InterviewActivity.class);
        intent.putExtra("id", id);
        if (autoMulti != null)
            intent.putExtra("autoMulti", autoMulti);

        intent.putExtra("token", FAModel.sharedInstance().getToken());
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(FAConst.Open.ANIM_ENTER, FAConst.Open.ANIM_EXIT);
    }

    /**
     * Only `type` 2 turns into the flag "1", and so into `&auto_multi=1` in the URL. Any other
     * type leaves `autoMulti` null, so no extra is added.
     */
    public static void startForResultAnswerz(Activity activity, int requestCode, long id, int type) {

        String autoMulti = null;

        if (type == 2)
            autoMulti = "1";

        startForResult(activity, requestCode, String.valueOf(id), autoMulti);
    }

    private InterviewLinearLayout chatbox;
    private WebView webView;
    private EditText message;

    private Button submit;

    private ImageButton camera;

    private TextView restTimeView;

    /**
     * `chatboxHeight` starts at 0, so the first height report gives a negative difference and no
     * scroll.
     */
    private int messageHeight, chatboxHeight = 0;
    /**
     * `opensourceToken` stays null until the page navigates to START_INTERVIEW. The photo upload
     * sends it as its `access-token` header.
     */
    private String sprintOrMonitorDomain, opensourceToken;

    protected String project_id, autoMultiFlag;

    /**
     * `limit` is the deadline that every timer tick reads, and `timer` is replaced on each status
     * response that yields a non-negative time.
     */
    private Timer timer;
    private Date limit;
    private Uri cameraUri;
    /**
     * Set when the camera is launched so that `onResume`, on return from the camera app, skips the
     * page reload and clears the flag again.
     */
    private Boolean cameraFlag = false;

    private Handler mHandler;

    private WebView linkView;

    private InterviewLinearLayout linkFrame;

    private Button close;

    private Button back;
    private Button forward;
    private Button update;

    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(FAConst.Interview.LAYOUT);

        sprintOrMonitorDomain = FAUtils.checkDomainForSprint();

        Intent launchIntent = getIntent();
        project_id = launchIntent.getStringExtra("id");
        autoMultiFlag = launchIntent.getStringExtra("autoMulti");

        // The Handler is bound to the main thread here. OkHttp callbacks, timer ticks and error
        // alerts all post through it before touching views.
        mHandler = new Handler();
        // Passes the project id through a `Target` subclass, because `getResearchOrProjectId`
        // reads the field only when it is called.
        ScreenshotDisabler.disableAndLogScreenshot(new ScreenshotDisabler.Target(this, mHandler, "interview") {
            @Override
            protected String getResearchOrProjectId() {
                return project_id;
            }
        });

        restTimeView = findViewById(FAConst.Interview.ID_REST_TIME);

        camera = findViewById(FAConst.Interview.ID_CAMERA_BUTTON);
        camera.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                checkPermission();
            }
        });
        // Returning false leaves the touch unconsumed, so the click listener still fires.
        camera.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) { return false; }
        });

        message = findViewById(FAConst.Interview.ID_MESSAGE_BOX);
        message.addTextChangedListener(this);

        submit = findViewById(FAConst.Interview.ID_SUBMIT_BUTTON);
        submit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The empty check runs on the encoded text, and the result is placed inside a
                // single-quoted JavaScript string for the page's `sendMessage` event.
                String text = SprintUtils.encodeMessage(message.getText().toString());
                if (!text.isEmpty()) {

                    String url = "javascript:$(document).trigger('sendMessage', ['" + text + "']);";
                    webView.loadUrl(url);

                    // Clearing the box also fires `onTextChanged`, which sends an empty
                    // `recordInput` to the page.
                    message.setText("");
                }

                // The keyboard is hidden even when nothing was sent.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        submit.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) { return false; }
        });

        chatbox = findViewById(FAConst.Interview.ID_CHATBOX);
        chatbox.setViewHeightListener(this);

        //ビデオモードではチャットボックスを非表示に
        if(FAModel.sharedInstance().getChiMulti() == ChiMulti.Video){
            chatbox.setVisibility(View.GONE);
        }

        // This order matters. `setupWebView` creates `webView` and `imageView`, and
        // `setupLinkView` creates `linkView`, `close` and the toolbar buttons, all of which the
        // page callbacks use. `load` needs `webView` to exist.
        setupWebView();

        setupLinkView();

        load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops further ticks from posting to this screen. `webView` is then
        // nulled, and the upload callback checks for that.
        if (timer != null) timer.cancel();

        if (webView != null) {
            webView.stopLoading();

            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();

            webView = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On a first start `onResume` follows `onCreate`, so the page that `load` began is
        // reloaded at once. Any later resume reloads it too, except the one right after the
        // camera.
        if (!cameraFlag)
            webView.reload();

        cameraFlag = false;
    }

    /**
     * Does nothing when the token is null or empty, which leaves the WebView blank.
     */
    private void load() {
        String token = FAModel.sharedInstance().getToken();
        if (token == null || token.isEmpty())
            return;

        // add chi_direct if it exists
        String chiDirect = FAModel.sharedInstance().getChiDirect();
        if (chiDirect != null && ! chiDirect.isEmpty())
            chiDirect = "&chi_direct=" + chiDirect;
        else
            chiDirect = "";

        //多答時自動答へパラメータの付加
        String autoParam = "";

        if(autoMultiFlag != null && autoMultiFlag.equals("1")){
            autoParam = "&auto_multi=1";
        }

        // For example, with project id 42, chi_direct "abc" and the flag "1", the interview
        // destination gets `&id=42&chi_direct=abc&auto_multi=1` appended.
        String url = FAApiType.INTERVIEW.destination(token, sprintOrMonitorDomain) + "&id=" + project_id + chiDirect + autoParam;

        webView.loadUrl(url);
    }

    /**
     * Shows a confirm dialog, and only its positive button runs `_finish`.
     */
    private void refuse(){

        String title = "回答を辞退しますか?";

        FAUtils.alertConfirmMessage(InterviewActivity.this, title, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                _finish();
            }
        });
    }

    /**
     * If `SprintUtils.finishSprint` returns true, this clears the sprint settings, returns
     * RESULT_CANCELED, closes with the `FAConst.Close` transition and asks for a review. If it
     * returns false, the local `reload.html` asset is shown instead.
     */
    private void _finish(){
        if (SprintUtils.finishSprint()) {
            FAModel.sharedInstance().clearSprintSettings();

            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(FAConst.Close.ANIM_ENTER, FAConst.Close.ANIM_EXIT);

            FAUtils.showReviewModal(FAApiType.REVIEW_2.getReviewPlace(), this, InterviewActivity.this);
        } else
            webView.loadUrl("file:///android_asset/reload.html");
    }

    /**
     * Every navigation started by the main page comes here and returns true, so the WebView never
     * follows it. The URL only selects a native action through `FAApi.of`.
     */
    private class InterviewWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            FAApi api = FAApi.of(url);
            switch(api.type) {
                // In auto-multi mode this records sprint status 3 and the project id in `FAModel`.
                // In every mode the `opensourceToken` parameter is stored, and it is null if the
                // page left it out.
                case START_INTERVIEW:
                    //sprint statusの変更
                    if(autoMultiFlag != null && autoMultiFlag.equals("1")){
                        FAModel.sharedInstance().setSprintStatus(3);
                        FAModel.sharedInstance().setSprintProjectId(project_id);
                    }

                    opensourceToken = api.paramOf("opensourceToken");
                    break;

                case END_INTERVIEW:

                    // INVISIBLE alone would still hold the chatbox's space, so its height is also
                    // set to 0 to remove it from the layout.
                    chatbox.setVisibility(View.INVISIBLE);
                    ViewGroup.MarginLayoutParams CParams = (ViewGroup.MarginLayoutParams) chatbox.getLayoutParams();
                    CParams.height = 0;
                    chatbox.setLayoutParams(CParams);

                    break;
                case FINISH_SPRINT:
                    _finish();

                    break;
                case ANSWER_ERROR:
                    SprintUtils.alertError(mHandler, InterviewActivity.this, null);

                    break;
                case ANNOUNCE_ERROR:
                    // The reload page loads only after the user dismisses the error dialog.
                    SprintUtils.alertError(mHandler, InterviewActivity.this, new DialogInterface.OnClickListener() {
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
                    break;
                case RELOAD:
                    load();

                    break;
                case REFUSE:
                    refuse();
                    break;
                // Opens the image viewer only when a non-empty `src` parameter is present, and
                // otherwise ignores the navigation.
                case IMAGE:
                    String src = api.paramOf("src");
                    if (src != null && !src.isEmpty())
                        ImageActivity.startFrom(InterviewActivity.this, src, project_id);

                    break;
                // Any URL that is not a known action opens in the link view next to the chat.
                case UNKNOWN:

                    openLink(url);

                    break;
            }
            return true;
        }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // When `FAUtils.handleSslError` returns false, the default `WebViewClient` handling
            // applies, and that cancels the load.
            if (! FAUtils.handleSslError(InterviewActivity.this, handler, error))
                super.onReceivedSslError(view, handler, error);
        }

        /**
         * Runs after every finished page in the main WebView, `reload.html` included, so each one
         * fetches sprint status again. Only a null token skips the fetch.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            String token = FAModel.sharedInstance().getToken();
            if (token == null)
                return;

            try {
                String sprintStatusUrl = FAApiType.SPRINT_STATUS.destination(token);
                Request request = new Request.Builder().url(sprintStatusUrl).get().build();

                OkHttpClient client = FAUtils.createOkClient();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d("Audition", e.toString());

                        SprintUtils.alertError(mHandler, InterviewActivity.this, null);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!SprintUtils.checkHttpResponse(response, mHandler, InterviewActivity.this))
                            return;

                        // `seconds` stays -1 unless Result is 0, `chi_start_time` is numeric and
                        // status is at least 4. In that case no new timer starts and any earlier
                        // countdown keeps running.
                        int seconds = -1;

                        // 経過時間の取得とタイマーのセット
                        try {
                            JSONObject result =  new JSONObject(response.body().string());
                            if (result.getInt("Result") == 0){
                                JSONObject data = result.getJSONObject("Data");
                                if (isNumeric(data.getString("chi_start_time")) && data.getInt("status") >= 4) {
                                    // For example, chi_start_time 10000 and time 10600 give 10000
                                    // + 1800 - 10600 = 1200 seconds, which shows as 20:00. A
                                    // server time more than 1800 past the start gives a negative
                                    // value, so no timer starts.
                                    seconds = data.getInt("chi_start_time") + 1800 - data.getInt("time");
                                }
                            }
                        } catch (JSONException e) {
                            Log.d("Login", e.toString());
                            SprintUtils.alertError(mHandler, InterviewActivity.this, null);
                        }

                        if (seconds >= 0) {
                            Date now = new Date();
                            limit = new Date(now.getTime() + seconds * 1000);
                            // each load starts a fresh countdown in place of the last one
                            if (timer != null) timer.cancel();
                            timer = new Timer();
                            // Fires at once and then every 1000 ms on the Timer's own thread,
                            // which is why each tick posts the view update to the main Handler.
                            timer.schedule(new TimerTask(){
                                @Override
                                public void run() {
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            if (restTimeView != null) {
                                                // Remaining milliseconds are turned into whole
                                                // seconds and clamped at 0, so after the deadline
                                                // the display stays at 0:00. For example, 125
                                                // seconds prints as " 2:05", with the minutes padded
                                                // to two characters.
                                                int resetime = (int)(limit.getTime() - new Date().getTime()) / 1000;
                                                if (resetime < 0)
                                                    resetime = 0;
                                                restTimeView.setText(String.format("%1$2d:%2$02d", resetime / 60, resetime % 60));
                                            }
                                        }
                                    });
                                }
                            }, 0, 1000);
                        }
                    }
                });
            } catch (Exception e) {
                Log.d("Login", e.toString());
                SprintUtils.alertError(mHandler, InterviewActivity.this, null);
            }
        }
    }

    /**
     * Each capture goes to the same `camera.jpg` in the external cache, replacing the last one,
     * and the FileProvider URI lets the camera app write to it. If launching fails, the error is
     * only printed and `cameraFlag` stays true.
     */
    private void cameraIntent(){
        cameraFlag = true;
        File cache = getExternalCacheDir();
        cameraUri = FileProvider.getUriForFile(this, "com.braridex.android.provider", new File(cache, "camera.jpg"));
        try{
            Intent Camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            startActivityForResult(Camera_intent, REQUEST_CAPTURE_IMAGE);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The camera starts at once when `checkAndRequestPermissions` returns true. Otherwise the
     * answer comes back through `onRequestPermissionsResult`, which starts the camera if the check
     * there passes.
     */
    private void checkPermission() {
        FAPermissionManager pm = FAPermissionManager.getInstance();
        if (pm.checkAndRequestPermissions(this, new String[]{ Manifest.permission.CAMERA }, REQUEST_PERMISSION))
            cameraIntent();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    /**
     * Every change, deletions included, sends the whole encoded box text to the page as a
     * `recordInput` event.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String text = SprintUtils.encodeMessage(s.toString());

        String url = "javascript:$(document).trigger('recordInput', ['" + text + "']);";
        webView.loadUrl(url);
    }

    @Override
    public void afterTextChanged(Editable s) { adjustMessageHeight(); }

    /**
     * Sizes the box to its text layout height, clamped between `MESSAGE_MIN_HEIGHT` and
     * `MESSAGE_MAX_HEIGHT`.
     */
    private void adjustMessageHeight() {
        messageHeight = message.getLayout().getHeight();
        int height = Math.max(messageHeight, MESSAGE_MIN_HEIGHT);
        height = Math.min(height, MESSAGE_MAX_HEIGHT);

        ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams) message.getLayoutParams());
        params.height = height;
        message.setLayoutParams(params);
    }

    /**
     * Swaps the link view into the chat WebView's place, refreshes the back/forward look, tells
     * the page to log the start, shows the close button and hides the image.
     */
    private void openLink(String url) {
        linkView.loadUrl(url);
        exchangeViewParams();
        updateLinkViewBackForwardButtons();
        webView.loadUrl("javascript:sendStartLogMessage();");
        close.setVisibility(View.VISIBLE);

        //画像表示を非表示に
        imageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Reverses `openLink`. A second `exchangeViewParams` swaps the layout params back.
     */
    private void closeLink() {
        webView.loadUrl("javascript:sendEndLogMessage();");
        close.setVisibility(View.INVISIBLE);

        //画像表示を表示に
        imageView.setVisibility(View.VISIBLE);

        exchangeViewParams();
    }

    //「chat画面を閉じる」（チャットボックスを閉じる）でこちらのメソッドを利用します。
    private void postCloseChatEvent() {
        webView.evaluateJavascript("$(document).trigger('closeChat');", null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        switch (event.getAction()){
            case KeyEvent.ACTION_DOWN:
                // Back sends the whole task to the background instead of finishing the interview,
                // and Menu is swallowed.
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        moveTaskToBack(true);
                        return true;
                    case KeyEvent.KEYCODE_MENU:
                        return true; //何も出さずtrueを返す
                }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Works in int arithmetic, so sizes truncate. When it scales, the input bitmap is recycled, so
     * callers must use only the returned one.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int desireWidth, int desireHeight){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > desireWidth || height > desireHeight) {
            // The ratios are compared by cross-multiplying, so the wider one bounds the result.
            // For 1920x1080 into 1280x960 the width bounds it, giving 1280x720. Images already
            // inside the bounds are returned unchanged and never enlarged.
            if (width * desireHeight > height * desireWidth){
                height = height * desireWidth / width;
                width = desireWidth;
            }
            else{
                width = width * desireHeight / height;
                height = desireHeight;
            }

            Bitmap resized = Bitmap.createScaledBitmap(bitmap, width, height, false);
            bitmap.recycle();
            bitmap = resized;
        }
        return bitmap;
    }

    /**
     * Returns the input unchanged for 0. Otherwise it returns a new rotated bitmap and recycles
     * the input, so 90 degrees turns 1280x960 into 960x1280.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int rotateAngle){
        if (rotateAngle == 0)
            return bitmap;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(rotateAngle);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, mtx, false);
        bitmap.recycle();
        return rotatedBitmap;
    }

    /**
     * Reads EXIF from its own stream, because the decoded bitmap carries no orientation. Only the
     * three pure rotation values map to angles. Mirrored orientations, missing tags and
     * IOException all give 0.
     */
    private int getExifOrientation(Uri uri){
        try(InputStream in = getContentResolver().openInputStream(uri);){
            ExifInterface exif = new ExifInterface(in);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation){
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e){
            Log.d(LOG_TAG, e.getMessage());
        }

        return 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on a successful capture, reading the file the camera wrote to `cameraUri`.
        if (requestCode == REQUEST_CAPTURE_IMAGE && resultCode == RESULT_OK) {
            Bitmap bitmap;
            try{

                int rotateAngle = getExifOrientation(cameraUri);

                InputStream input = getContentResolver().openInputStream(cameraUri);
                bitmap = BitmapFactory.decodeStream(new BufferedInputStream(input));
                input.close();

                // Scaling comes before rotation, so the 1280x960 bound applies to the stored
                // sensor frame. A 4000x3000 photo tagged 90 becomes 1280x960 and then 960x1280.
                bitmap = scaleBitmap(bitmap, 1280, 960);
                bitmap = rotateBitmap(bitmap, rotateAngle);

            }catch (Exception e){
                // Any failure, such as a null decode reaching `scaleBitmap`, ends here with no
                // upload and no message.
                return ;
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "photo.png", RequestBody.create(MediaType.parse("image/png"), byteArray)).build();

            Request request = new Request.Builder().header("access-token", opensourceToken).url("https://media-host.example/spika/v1/file/upload").post(requestBody).build();

            OkHttpClient client = FAUtils.createOkClient();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("Login", e.toString());
                    SprintUtils.alertError(mHandler, InterviewActivity.this, null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!SprintUtils.checkHttpResponse(response, mHandler, InterviewActivity.this))
                        return;

                    try {
                        JSONObject json_response = new JSONObject(response.body().string());
                        // The server's JSON is re-serialized and escaped so that quotes,
                        // backslashes and line breaks stay inside the single-quoted `upload2`
                        // argument.
                        final String param = escapeJsString(json_response.toString());

                        mHandler.post(new Runnable() {
                            public void run() {
                                String url = "javascript:$(document).trigger('upload2', ['" + param + "']);";
                                // the screen may have closed while the photo was uploading
                                if (webView != null) webView.loadUrl(url);
                            }
                        });
                    } catch (JSONException e) {
                        SprintUtils.alertError(mHandler, InterviewActivity.this, null);
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION && FAPermissionManager.getInstance().checkResultAndShowAlertIfNeeded(this, permissions, grantResults))
            cameraIntent();
    }

    /**
     * Scrolls the chat only when the view shrinks. For example, going from 500 to 300 scrolls down
     * 200, so the same bottom content stays in view. A taller view causes no scroll.
     */
    @Override
    public void onViewHeightChanged(int viewHeight) {
        int diffHeight = chatboxHeight - viewHeight;
        chatboxHeight = viewHeight;

        if (diffHeight > 0) {
            // scroll the chat by the amount the height shrank
            webView.scrollBy(0, diffHeight);
        }
    }

    protected void setupWebView() {
        webView = findViewById(FAConst.Interview.ID_WEBVIEW);

        WebViewClient webViewClient = new InterviewWebViewClient();
        WebChromeClient webChrome = new WebChromeClient();
        // `startForResult` never sets `initialScale`, so a launch through it always uses 100.
        FAUtils.setupWebView(webView, webViewClient, webChrome, getIntent().getIntExtra("initialScale", 100));

        // The page can show or hide the close button through this bridge. Hiding uses GONE, while
        // the link view's own setup uses INVISIBLE.
        final FANative jsInterface = new FANative(this, webView, mHandler, REQUEST_PERMISSION);
        jsInterface.setOnCloseButtonMessageListener(new FANative.OnCloseButtonMessageListener(){
            @Override
            public void onCloseButtonMessage(boolean visible) {
                close.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });

        // These names are the globals the page's scripts call.
        webView.addJavascriptInterface(jsInterface, "FANative");
        webView.addJavascriptInterface(new AnalyticsWebInterface(this), "AnalyticsWebInterface");

        SprintVideoSupport.setupWebViewForVideoInterview(webView);

        //画像を表示
        imageView = findViewById(FAConst.Interview.ID_IMAGE);
        imageView.setVisibility(View.VISIBLE);
    }

    // escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJsString(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    protected void setupLinkView() {
        linkView = findViewById(FAConst.Interview.Link.ID_WEBVIEW);
        linkView.getSettings().setBuiltInZoomControls(true);
        linkView.getSettings().setDisplayZoomControls(false);
        //キャッシュの無効化
        linkView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        linkView.getSettings().setJavaScriptEnabled(true);

        linkFrame = findViewById(FAConst.Interview.Link.ID_TOOLBAR);

        close = findViewById(FAConst.Interview.Link.ID_CLOSE_BUTTON);
        close.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                if(FAModel.sharedInstance().getChiMulti() == ChiMulti.Video){
                    postCloseChatEvent();
                }
                else{
                    closeLink();
                }
            }
        });
        // Stays hidden until `openLink` or the page's bridge shows it.
        close.setVisibility(View.INVISIBLE);

        back = findViewById(FAConst.Interview.Link.ID_BACK_BUTTON);
        back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(linkView.canGoBack()){
                    linkView.goBack();
                }
            }
        });

        forward = findViewById(FAConst.Interview.Link.ID_FORWARD_BUTTON);
        forward.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(linkView.canGoForward()){
                    linkView.goForward();
                }
            }
        });

        update = findViewById(FAConst.Interview.Link.ID_RELOAD_BUTTON);
        update.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                linkView.reload();
                // The reload button stays dimmed until the link view's `onPageFinished` sets it
                // back to full alpha.
                update.setAlpha(0.3f);
            }
        });

        linkView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.startsWith("http:") || url.startsWith("https:")){
                    return false;
                }

                // open the http(s) URLs found in an intent: link in this view
                else if(url.startsWith("intent:")){
                    Pattern p = Pattern.compile("(http://|https://){1}[\\w\\.\\-/:\\#\\?\\=\\&\\;\\%\\~\\+]+", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(url);
                    while(m.find()){
                        String extract = m.group();
                        linkView.loadUrl(extract);
                    }
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // Reports each finished link page's URL and title to the main page. A null title
                // is sent as "null".
                String param = "javascript:sendLogMessage('"+escapeJsString(view.getUrl())+"','"+escapeJsString(view.getTitle())+"');";
                webView.loadUrl(param);

                updateLinkViewBackForwardButtons();
                update.setAlpha(1.0f);
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Takes the box's current on-screen height after restore, before `afterTextChanged`
        // recomputes it from the text layout.
        messageHeight = findViewById(FAConst.Interview.ID_MESSAGE_BOX).getHeight();
    }

    /**
     * An alpha of 1.0 means the link view can move in that direction and 0.3 means it cannot. The
     * buttons stay clickable, but their listeners check `canGoBack` or `canGoForward` first.
     */
    public void updateLinkViewBackForwardButtons(){
        if(linkView.canGoBack()){
            back.setAlpha(1.0f);
        }
        else{
            back.setAlpha(0.3f);
        }

        if(linkView.canGoForward()){
            forward.setAlpha(1.0f);
        }
        else{
            forward.setAlpha(0.3f);
        }
    }

    /**
     * Swaps the layout params of chatbox and link toolbar, and of chat and link WebViews, so each
     * pair trades size and position. Both casts of one view return the same params object, and
     * calling this twice restores the first layout.
     */
    public void exchangeViewParams(){
        LinearLayout.LayoutParams wbparam1 = (LinearLayout.LayoutParams) webView.getLayoutParams();
        LinearLayout.LayoutParams wbparam2 = (LinearLayout.LayoutParams) linkView.getLayoutParams();
        ViewGroup.MarginLayoutParams wbparam3 = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        ViewGroup.MarginLayoutParams wbparam4 = (ViewGroup.MarginLayoutParams) linkView.getLayoutParams();

        LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) linkFrame.getLayoutParams();
        LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) chatbox.getLayoutParams();

        ViewGroup.MarginLayoutParams param3 = (ViewGroup.MarginLayoutParams) linkFrame.getLayoutParams();
        ViewGroup.MarginLayoutParams param4 = (ViewGroup.MarginLayoutParams) chatbox.getLayoutParams();

        chatbox.setLayoutParams(param1);
        chatbox.setLayoutParams(param3);
        linkFrame.setLayoutParams(param2);
        linkFrame.setLayoutParams(param4);
        webView.setLayoutParams(wbparam2);
        webView.setLayoutParams(wbparam4);
        linkView.setLayoutParams(wbparam1);
        linkView.setLayoutParams(wbparam3);
    }

    /**
     * Accepts anything `Double.parseDouble` accepts, such as "1200" or "12.5", and returns false
     * only on NumberFormatException.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
        }catch(NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Shows permission messages through `FAUtils.alertPermissionMessage` on the given activity.
     */
    @Override
    public void showPermissionsAlert(FragmentActivity activity, String message) {
        FAUtils.alertPermissionMessage(activity, message);
    }

    @Override
    public FragmentActivity getFragmentActivity() {
        return this;
    }
}
