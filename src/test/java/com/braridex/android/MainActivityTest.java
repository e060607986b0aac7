/*
 * Exercises MainActivity's my page, profile and news tabs with a stub member signed in. The tests
 * cover page loads, requests intercepted and answered by the client, the error, maintenance and
 * ban dialogs, link routing from each page, sprint parameters stored in the model, a survey's
 * re_id carried to the next reload, the news badge, and push messages. Each test sets the model
 * before calling open, because the first page load during setup already uses the stored token.
 */
package com.braridex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.braridex.AppTestCase;
import com.braridex.appspecific.FAModel;
import com.braridex.sprint.ChiMulti;
import com.braridex.sprint.FAApiType;
import com.braridex.sprint.InterviewActivity;
import com.braridex.sprint.SprintActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class MainActivityTest extends AppTestCase {

    private static final String MAIL = "hanako@example.com";

    private MainActivity main;
    private WebView mypage;
    private WebView profile;

    /**
     * Builds a new MainActivity on each call and fetches its three WebViews again; calling it a
     * second time stands for a later start of the app.
     */
    private void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        mypage = main.findViewById(R.id.wb_Mypage);
        profile = main.findViewById(R.id.wb_Profile);
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Calls shouldInterceptRequest as the WebView would. A null response means the WebView fetches
     * the URL itself; otherwise the served body is read as UTF-8.
     */
    private String intercept(WebView webView, String url) throws IOException {
        WebResourceResponse response = clientOf(webView).shouldInterceptRequest(webView, url);
        return response == null ? null : read(response.getData());
    }

    /**
     * The tests expect this asset to be served in place of my page whenever the server answers
     * with an error, maintenance or a ban.
     */
    private String blankPage() throws IOException {
        return read(main.getAssets().open("blank.html"));
    }

    private String startedScreen() {
        return nextStarted().getComponent().getClassName();
    }

    @Test
    public void myPageComesThroughOkHttpAsTheMembersPage() throws Exception {
        String token = signIn(MAIL);
        open();
        String home = FAApiType.HOME.destination(token);
        assertEquals(home, shadowOf(mypage).getLastLoadedUrl());

        // The plain home URL is fetched by the client and served with the member's page. With a
        // re_id query added the client returns null, so that request is left to the WebView.
        assertTrue(intercept(mypage, home).contains("山田 花子さんのマイページ"));
        assertNull(intercept(mypage, home + "&re_id=1"));
    }

    @Test
    public void myPageErrorServesBlankAndRetryDialog() throws Exception {
        signIn(MAIL);
        // The review places from signIn stay, but the token is replaced with one the stub does not
        // know, so the home request fails.
        FAModel.sharedInstance().setToken("unknown-token");
        open();

        assertEquals(blankPage(), intercept(mypage, FAApiType.HOME.destination("unknown-token")));
        Dialog dialog = waitForDialog();
        assertEquals("しばらく待ってから再度更新してください。", messageOf(dialog));
        // Confirming the retry dialog loads the local reload page into my page.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("file:///android_asset/reload.html", shadowOf(mypage).getLastLoadedUrl());
    }

    @Test
    public void maintenanceShowsItsDialogAndOkOpensItsPage() throws Exception {
        String token = signIn(MAIL);
        // With maintenance switched on in the stub settings, the home request gets the blank page,
        // and the dialog's OK opens the maintenance page as a view intent.
        stub.settings().put("maintenance", true);
        open();

        assertEquals(blankPage(), intercept(mypage, FAApiType.HOME.destination(token)));
        Dialog dialog = waitForDialog();
        assertEquals("ただいまメンテナンス中です", titleOf(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(FAApiType.MAINTENANCE.destination(null), nextStarted().getDataString());
    }

    @Test
    public void bannedMemberIsLoggedOutToLogin() throws Exception {
        // This member is banned in the stub, so confirming the dialog must clear the token and
        // start login.
        String token = signIn("jiro@example.com");
        open();

        assertEquals(blankPage(), intercept(mypage, FAApiType.HOME.destination(token)));
        Dialog dialog = waitForDialog();
        assertTrue(messageOf(dialog).contains("ログインできない状態"));
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertNull(FAModel.sharedInstance().getToken());
        assertEquals(LoginActivity.class.getName(), startedScreen());
    }

    @Test
    public void myPageLinksOpenTheirScreens() throws Exception {
        String token = signIn(MAIL);
        open();

        // Archive opens its own activity. social_enquete opens ResearchActivity with the token
        // URL, and a survey link on the pc answer path is passed on with &mode=mobile_app
        // appended.
        tap(mypage, "fa-api://archive");
        assertEquals(ArchiveActivity.class.getName(), startedScreen());

        tap(mypage, "fa-api://social_enquete");
        Intent survey = nextStarted();
        assertEquals(ResearchActivity.class.getName(), survey.getComponent().getClassName());
        assertEquals(FAApiType.SOCIAL_ENQUETE.destination(token), survey.getStringExtra("url"));

        tap(mypage, "https://survey.example/ans/pc/?key=abc");
        assertEquals("https://survey.example/ans/pc/?key=abc&mode=mobile_app", nextStarted().getStringExtra("url"));

        // registupdate opens a modal with a fixed title. refuse and update_cancel instead reload
        // my page in place, and any other https link goes out as a view intent.
        tap(mypage, "fa-api://registupdate");
        Intent modal = nextStarted();
        assertEquals(ModalActivity.class.getName(), modal.getComponent().getClassName());
        assertEquals("モニター登録情報の変更", modal.getStringExtra("title"));
        assertEquals(FAApiType.REGISTUPDATE.destination(token), modal.getStringExtra("url"));

        tap(mypage, "fa-api://refuse?id=501");
        // The refuse link's id 501 must end up as project_id, after the sprintRefuse and
        // android_sdk parameters.
        assertTrue(shadowOf(mypage).getLastLoadedUrl().endsWith("&sprintRefuse=1&android_sdk=35&project_id=501"));

        tap(mypage, "fa-api://update_cancel");
        assertEquals(FAApiType.UPDATE_CANCEL.destination(token), shadowOf(mypage).getLastLoadedUrl());

        tap(mypage, "https://www.example.org/");
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());

        // a link that no installed app opens is left alone
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes Robolectric throw when no activity matches an intent. The
        // tap must still return true, so the client copes with that case itself.
        assertTrue(tap(mypage, "noapp://open"));
    }

    @Test
    public void sprintLinkStoresChiAndOpensSprintOrInterview() throws Exception {
        signIn(MAIL);
        open();

        // A bare id opens SprintActivity with the id as an extra.
        tap(mypage, "fa-api://sprint?id=501");
        Intent sprint = nextStarted();
        assertEquals(SprintActivity.class.getName(), sprint.getComponent().getClassName());
        assertEquals("501", sprint.getStringExtra("id"));

        // chi_direct=0 together with auto_multi=1 goes to InterviewActivity with autoMulti "1",
        // and the sprint status stays 0.
        tap(mypage, "fa-api://sprint?id=503&chi_direct=0&auto_multi=1");
        Intent multi = nextStarted();
        assertEquals(InterviewActivity.class.getName(), multi.getComponent().getClassName());
        assertEquals("1", multi.getStringExtra("autoMulti"));
        assertEquals(0, FAModel.sharedInstance().getSprintStatus());

        // Here the chi values are stored in the model and the sprint status becomes 3 before
        // InterviewActivity starts with the id.
        tap(mypage, "fa-api://sprint?id=502&chi_direct=9&chi_multi=3");
        Intent interview = nextStarted();
        assertEquals(InterviewActivity.class.getName(), interview.getComponent().getClassName());
        assertEquals("502", interview.getStringExtra("id"));
        assertEquals("9", FAModel.sharedInstance().getChiDirect());
        assertEquals(ChiMulti.Video, FAModel.sharedInstance().getChiMulti());
        assertEquals(3, FAModel.sharedInstance().getSprintStatus());
    }

    @Test
    public void finishedSurveyReIdGoesOnTheNextMyPageOnce() throws Exception {
        String token = signIn(MAIL);
        open();
        tap(mypage, "fa-api://video_enquete");
        Intent request = nextStarted();
        ResearchActivity survey = launch(request);

        tap(survey.findViewById(R.id.wv_Research), "fa-api://finish?re_id=77");
        assertTrue(survey.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(survey).getResultCode());
        // Robolectric does not route a finished activity's result back to its caller, so the
        // survey's result intent is delivered by hand.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(survey).getResultIntent());

        tap(mypage, "fa-api://reload");
        // The re_id from the finish link is appended only to the next reload. The second reload is
        // the plain home URL again, so the value is used once.
        assertEquals(FAApiType.HOME.destination(token) + "&re_id=77", shadowOf(mypage).getLastLoadedUrl());
        tap(mypage, "fa-api://reload");
        assertEquals(FAApiType.HOME.destination(token), shadowOf(mypage).getLastLoadedUrl());
    }

    @Test
    public void profileTabLoadsItsPageAndRoutesItsLinks() throws Exception {
        String token = signIn(MAIL);
        open();
        // Refusing first leaves my page on a URL other than HOME, so the later tab switch can show
        // whether my page was kept or reloaded.
        tap(mypage, "fa-api://refuse?id=1");
        String refused = shadowOf(mypage).getLastLoadedUrl();

        main.findViewById(R.id.user_button).performClick();
        String page = FAApiType.PROFILE.destination(token);
        assertEquals(page, shadowOf(profile).getLastLoadedUrl());
        assertTrue(intercept(profile, page).contains("山田 花子さんのプロフィール"));

        // switching tabs keeps my page while it is not stale
        main.findViewById(R.id.home_button).performClick();
        assertEquals(refused, shadowOf(mypage).getLastLoadedUrl());
        main.findViewById(R.id.user_button).performClick();

        // After validate_sprint on the profile tab, going back home reloads HOME, so that link
        // must mark my page as stale.
        tap(profile, "fa-api://validate_sprint");
        assertEquals(FAApiType.VALIDATE_SPRINT.destination(token), shadowOf(profile).getLastLoadedUrl());
        main.findViewById(R.id.home_button).performClick();
        assertEquals(FAApiType.HOME.destination(token), shadowOf(mypage).getLastLoadedUrl());

        tap(profile, "fa-api://setting");
        Intent setting = nextStarted();
        assertEquals(ModalActivity.class.getName(), setting.getComponent().getClassName());
        assertEquals(FAApiType.SETTING.destination(token), setting.getStringExtra("url"));
    }

    @Test
    public void newsBadgeShowsForNewerNewsAndHidesWhenTheTabOpens() throws Exception {
        String token = signIn(MAIL);
        // With this stored check time the stub's news must count as newer, and the badge is shown
        // after an asynchronous check.
        FAModel.sharedInstance().setInformationCheckTime("2026/12/01 00:00:00");
        open();
        View badge = main.findViewById(R.id.badgeText);
        waitFor("badge shown", () -> badge.getVisibility() == View.VISIBLE);

        // Opening the news tab hides the badge at once and loads the information page with the
        // token.
        main.findViewById(R.id.news_button).performClick();
        assertEquals(View.INVISIBLE, badge.getVisibility());
        WebView info = main.findViewById(R.id.wb_Info);
        assertEquals(FAApiType.INFORMATION.destination(token), shadowOf(info).getLastLoadedUrl());

        // checked after the newest news: the next start keeps it hidden
        open();
        // Gives any asynchronous news check a second of real time and looper time before asserting
        // that the badge stays hidden.
        idle(1000);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.badgeText).getVisibility());
    }

    @Test
    public void pushMessageNotifiesAndReloadsTheTabsUnlessASprintIsOn() throws Exception {
        signIn(MAIL);
        open();
        // Imitates a Firebase messaging delivery through its notification extras. Starting
        // GCMReceiverService with it must post a notification titled from the extras and reload
        // each tab once.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "survey-sender")
                .putExtra("gcm.notification.title", "新しいアンケート")
                .putExtra("gcm.notification.body", "回答をお待ちしています");

        Robolectric.buildService(GCMReceiverService.class, message).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        assertEquals("新しいアンケート", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
        assertEquals(1, shadowOf(mypage).getReloadInvocations());
        assertEquals(1, shadowOf(profile).getReloadInvocations());

        // With sprint status 1, a second message must not reload my page, so its count stays at 1.
        FAModel.sharedInstance().setSprintStatus(1);
        Robolectric.buildService(GCMReceiverService.class, message).create().startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(mypage).getReloadInvocations());
    }
}
