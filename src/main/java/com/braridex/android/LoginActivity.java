/*
 * Runs the login screen as a WebView on the bundled login.html and intercepts every link it
 * follows, turning each URL into an FAApi request whose type picks the action. A login link posts
 * the mail and password as JSON through OkHttp, stores the returned token and opens the next
 * screen. A register link opens ModalActivity, and news or reminder links go to an external
 * viewer. mHandler is created in onCreate and carries dialogs from OkHttp's background callbacks
 * back to the UI thread.
 */
package com.braridex.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.braridex.appspecific.FAModel;
import com.braridex.appspecific.FAUtils;
import com.braridex.sprint.FAApi;
import com.braridex.sprint.FAPermissionManager;
import com.braridex.sprint.SprintUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends WebViewOnlyActivity {

    /**
     * The only state shared between the activity and the network callbacks; it is used to post UI
     * work from threads other than the main one.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A no-argument Handler binds to the calling thread's looper, so creating it here in
        // onCreate makes posted Runnables run on the UI thread.
        mHandler = new Handler();
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new LoginWebViewClient();
    }

    @Override
    protected String getInitialWebViewUrl() {
        return "file:///android_asset/login.html";
    }

    @Override
    protected boolean destroyWebViewOnDestroy() {
        return true;
    }

    private class LoginWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The whole URL is parsed once, and the branch is chosen only by request.type.
            final FAApi request = FAApi.of(url);

            switch(request.type) {
                case LOGIN:
                    try {
                        // log in
                        String endPoint = request.type.destination(null);
                        String mail = request.paramOf("mail");
                        String pass = request.paramOf("pass");

                        // The server receives the form values under its own key names, not under
                        // "mail" and "pass".
                        JSONObject obj = new JSONObject();
                        obj.put("login_mo_pc_mail", mail);
                        obj.put("login_mo_password", pass);

                        final RequestBody body = RequestBody
                                .create(MediaType.parse("application/json; charset=utf-8"), obj.toString());
                        final Request req = new Request.Builder().url(endPoint).post(body).build();
                        // enqueue returns at once and OkHttp runs the callback on a worker thread,
                        // so the UI thread is not blocked and the activity does not wait for the
                        // reply.
                        FAUtils.createOkClient().newCall(req).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.d("Login", e.toString());

                                SprintUtils.alertError(mHandler, LoginActivity.this, null);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // If the check fails, the method returns without reading the
                                // response body.
                                if (!SprintUtils.checkHttpResponse(response, mHandler, LoginActivity.this)) {
                                    return;
                                }

                                try {
                                    JSONObject json = new JSONObject(response.body().string());
                                    // Any reply with an "error" key counts as rejected
                                    // credentials. Other replies must carry "token", or getString
                                    // throws a JSONException, which is caught below.
                                    if (!json.has("error")) {

                                        String token = json.getString("token");

                                        // The token is stored before registration and navigation,
                                        // so the screen opened next can use it.
                                        FAModel.sharedInstance().setToken(token);

                                        TokenRefreshService.sendRegistrationToServer(false);

                                        Intent intent;
                                        // Users who still need the push-notification explanation
                                        // see PushInfoActivity first; everyone else goes straight
                                        // to MainActivity.
                                        if (FAPermissionManager.Notification.needsPushInfo(LoginActivity.this)) {
                                            intent = new Intent(LoginActivity.this, PushInfoActivity.class);
                                        } else {
                                            intent = new Intent(LoginActivity.this, MainActivity.class);
                                        }

                                        startActivity(intent);
                                        // Passing 0 for both animations switches the transition
                                        // animation off.
                                        overridePendingTransition(0, 0);

                                        // Finishing removes the login screen from the back stack,
                                        // so pressing Back from the next screen does not return
                                        // here.
                                        finish();
                                    } else {
                                        Log.d("Login", "error: " + json.getString("error"));

                                        // The dialog must be built on the UI thread, but this
                                        // callback runs on OkHttp's thread, so it is posted
                                        // through mHandler.
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                new AlertDialog.Builder(LoginActivity.this)
                                                        .setTitle("再度お試しください")
                                                        .setMessage("メールアドレスとパスワードがご登録の内容と異なっています。ご確認の上、再度お試しください。")
                                                        .setPositiveButton("OK", null)
                                                        .show();
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    // Reached when the body is not valid JSON or a successful
                                    // reply has no "token".
                                    Log.d("Login", e.toString());

                                    SprintUtils.alertError(mHandler, LoginActivity.this, null);
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Catches failures while building the request, such as a JSONException
                        // from put or an IllegalArgumentException from Request.Builder.url for a
                        // malformed endpoint.
                        Log.d("Login", e.toString());

                        SprintUtils.alertError(mHandler, LoginActivity.this, null);
                    }
                    break;
                // The braces scope this intent variable so that it does not clash with the one
                // declared in the NEWS/REMINDER case.
                case REGISTER: {
                    Intent intent = new Intent(LoginActivity.this, ModalActivity.class);
                    intent.putExtra("title", request.type.getTitle());
                    intent.putExtra("url", request.type.destination(null));
                    intent.putExtra("register", true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    break;
                }
                case NEWS:
                case REMINDER:
                    // ACTION_VIEW hands the destination URI to whichever installed app handles it,
                    // outside this WebView.
                    Uri uri = Uri.parse(request.type.destination(null));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    break;
                default:
                    break;
            }

            // Returning true for every URL means the WebView never navigates on its own: each link
            // from login.html is handled by one of the cases above, and any other type is silently
            // dropped.
            return true;
        }
    }
}
