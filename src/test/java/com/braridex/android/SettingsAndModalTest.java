/*
 * Tests the settings screen and ModalActivity. Every fa-api link in config.html opens a modal with
 * its title, image and URL. Logout unregisters the device token, and main reacts to the result by
 * going to login. Further tests cover the about modal's version text and links, a member modal's
 * inquiry rewrite, unsubscribe and close, and the registration modal opening the terms as child
 * modals. Results travel as RESULT_OK with a "result" extra, which the opener receives by hand
 * through receiveResult.
 */
package com.braridex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.braridex.AppTestCase;
import com.braridex.appspecific.FAModel;
import com.braridex.sprint.FAApi;
import com.braridex.sprint.FAApiType;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The settings screen and the modal screens that it, the login and my page open. */
public class SettingsAndModalTest extends AppTestCase {

    private static final String MAIL = "hanako@example.com";

    private static WebView pageOf(ModalActivity modal) {
        return modal.findViewById(R.id.wv_Modal);
    }

    /**
     * Opens settings, taps the link and really launches the started intent, so the returned modal
     * runs with the extras that settings chose.
     */
    private ModalActivity openFromSettings(String link) {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        tap(config.findViewById(R.id.wv_Config), link);
        return launch(nextStarted());
    }

    /**
     * A screen closing with a result must be finishing, with RESULT_OK and a "result" string extra
     * such as "logout" or "close".
     */
    private static void closesWithResult(Activity activity, String result) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(result, shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void eachSettingsLinkOpensItsModal() throws Exception {
        String token = signIn(MAIL);
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        WebView page = config.findViewById(R.id.wv_Config);
        assertEquals("file:///android_asset/config.html", shadowOf(page).getLastLoadedUrl());

        String html = new String(config.getAssets().open("config.html").readAllBytes(), StandardCharsets.UTF_8);
        // The links are read from the asset itself, and each one is parsed by FAApi.of to find the
        // expected type, title, image and URL.
        Matcher link = Pattern.compile("href=\"(fa-api://[^\"]+)\"").matcher(html);
        int links = 0;
        while (link.find()) {
            FAApiType type = FAApi.of(link.group(1)).type;
            assertTrue(tap(page, link.group(1)));
            Intent modal = nextStarted();
            assertEquals(ModalActivity.class.getName(), modal.getComponent().getClassName());
            assertEquals(type.getTitle(), modal.getStringExtra("title"));
            assertEquals(ModalActivity.getImagePath(type), modal.getStringExtra("image"));
            assertEquals(type.destination(token), modal.getStringExtra("url"));
            links++;
        }
        // The count pins the asset at 13 links, so a link lost from the page, or one the pattern
        // no longer matches, fails here.
        assertEquals(13, links);
    }

    @Test
    public void logoutUnregistersTheDeviceAndMainGoesToLogin() throws Exception {
        String token = signIn(MAIL);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_config).performClick();
        Intent request = nextStarted();
        ConfigActivity config = launch(request);

        config.findViewById(R.id.button_logout).performClick();
        Dialog dialog = waitForDialog();
        assertEquals("ログアウトしますか?", titleOf(dialog));
        // Confirming logout must clear the token, finish settings with "logout" and send an
        // unregister request.
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertNull(FAModel.sharedInstance().getToken());
        closesWithResult(config, "logout");
        // The request is sent asynchronously after the token has been cleared, yet it carries the
        // old token, because TokenRefreshService reads the token before waiting for the Firebase
        // callback.
        waitFor("device token withdrawn", () -> !stub.deviceTokenRequests().isEmpty());
        Map<String, String> sent = stub.deviceTokenRequests().get(0);
        assertEquals("unregister", sent.get("action"));
        assertEquals(token, sent.get("token"));
        assertEquals(FAModel.sharedInstance().getDeviceToken(), sent.get("device_token"));

        // Main only learns of the logout through this result, and it must then start login and
        // finish.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(config).getResultIntent());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aboutPageShowsTheVersionAndItsLinksOpenTheirScreens() throws Exception {
        signIn(MAIL);
        ModalActivity about = openFromSettings("fa-api://about");

        // The about page is loaded with loadDataWithBaseURL, so its HTML is taken from the shadow
        // instead of a URL, and it must show the version.
        String page = shadowOf(pageOf(about)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("バージョン 1.5.5"));
        // The modal frame's second child is taken as the header, and this modal must give it
        // exactly two views.
        ViewGroup header = (ViewGroup) ((ViewGroup) about.findViewById(R.id.frame_modal)).getChildAt(1);
        assertEquals(2, header.getChildCount());

        // license opens the open-source licenses screen with its title, and kiyaku and privacy
        // open with their token URLs.
        tap(pageOf(about), "fa-api://license");
        Intent license = nextStarted();
        assertEquals(OssLicensesMenuActivity.class.getName(), license.getComponent().getClassName());
        assertEquals("ライセンス情報", launch(license).getTitle().toString());

        tap(pageOf(about), "fa-api://kiyaku");
        assertEquals(FAApiType.KIYAKU.destination(FAModel.sharedInstance().getToken()), nextStarted().getStringExtra("url"));
        tap(pageOf(about), "fa-api://privacy");
        assertEquals(FAApiType.PRIVACY.destination(FAModel.sharedInstance().getToken()), nextStarted().getStringExtra("url"));
    }

    @Test
    public void memberModalRebuildsInquiryClosesAndUnsubscribes() throws Exception {
        String token = signIn(MAIL);
        ModalActivity modal = openFromSettings("fa-api://unsubscription");

        // An inquiry link is taken over, since tap returns true, and is reloaded as the INQUIRY
        // destination built from the token, null and the app version.
        assertTrue(tap(pageOf(modal), "https://www.survey-panel.example/inquiry/"));
        assertEquals(FAApiType.INQUIRY.destination(token, null, "1.5.5"), shadowOf(pageOf(modal)).getLastLoadedUrl());

        // Reaching the unsubscribed page is left to the WebView, since tap returns false, but the
        // token must still be cleared.
        assertFalse(tap(pageOf(modal), FAApiType.UNSUBSCRIBED.destination(null)));
        assertNull(FAModel.sharedInstance().getToken());

        modal.findViewById(R.id.button_close_modal).performClick();
        closesWithResult(modal, "close");
    }

    @Test
    public void registrationOpensTermsAsChildModalsAndCloses() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tap(login.findViewById(R.id.wv_Page), "fa-api://register");
        ModalActivity register = launch(nextStarted());
        assertEquals(FAApiType.REGISTER.destination(null), shadowOf(pageOf(register)).getLastLoadedUrl());

        // Within registration, the terms and privacy links open child modals that keep the
        // register flag, while the step2 page loads in place.
        assertTrue(tap(pageOf(register), FAApiType.KIYAKU.destination(null)));
        Intent terms = nextStarted();
        assertEquals(FAApiType.KIYAKU.destination(null), terms.getStringExtra("url"));
        assertTrue(terms.getBooleanExtra("register", false));
        tap(pageOf(register), FAApiType.PRIVACY.destination(null));
        assertEquals(FAApiType.PRIVACY.destination(null), nextStarted().getStringExtra("url"));
        assertFalse(tap(pageOf(register), "https://www.survey-panel.example/m/registration/step2"));

        tap(pageOf(register), "fa-api://close");
        // The close link finishes the modal only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        closesWithResult(register, "close");
    }
}
