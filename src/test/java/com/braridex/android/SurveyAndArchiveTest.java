/*
 * Runs the survey screen (ResearchActivity) and the archive screen (ArchiveActivity) under
 * Robolectric, signed in through AppTestCase against its stub server. openSurvey builds the survey
 * for a given URL and stores the activity and its WebView in fields that the tap, back-key and
 * dialog steps then use. Refusing or pressing back must raise the suspend question and finish with
 * RESULT_CANCELED only on the positive button. Link routing is decided by the WebView's hit-test
 * result. Screenshot logs are read back from the stub and must be sent once per survey.
 */
package com.braridex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.braridex.AppTestCase;
import com.braridex.sprint.FAApiType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/** The survey screen, its screenshot log, and the archive. */
public class SurveyAndArchiveTest extends AppTestCase {

    /**
     * Set by openSurvey, so every survey test calls it before touching these fields.
     */
    private ResearchActivity survey;
    private WebView page;

    /**
     * setup() takes the activity through create, start and resume, so the page has already been
     * told to load the given URL when this returns.
     */
    private void openSurvey(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResearchActivity.class).putExtra("url", url);
        survey = Robolectric.buildActivity(ResearchActivity.class, intent).setup().get();
        page = survey.findViewById(R.id.wv_Research);
    }

    /**
     * Only the ACTION_DOWN event is dispatched, so these tests pass only if the screens act on the
     * key-down alone.
     */
    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Fails unless the dialog that appears carries the suspend question as its title, then presses
     * the given DialogInterface button on it.
     */
    private static void answer(int button) {
        Dialog dialog = waitForDialog();
        assertEquals("回答を一時中断しますか?", titleOf(dialog));
        press(dialog, button);
    }

    @Test
    public void refuseAndBackAskToSuspend() throws Exception {
        openSurvey(FAApiType.SOCIAL_ENQUETE.destination(signIn("hanako@example.com")));

        assertTrue(tap(page, "fa-api://refuse"));
        // The negative button keeps the survey open.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(survey.isFinishing());

        // The back key raises the same question, and this time the positive button closes the
        // screen with a canceled result.
        back(survey);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(survey.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(survey).getResultCode());
    }

    @Test
    public void finishWithoutReIdCancels() throws Exception {
        openSurvey(FAApiType.SOCIAL_ENQUETE.destination(signIn("hanako@example.com")));
        // The tap's return value is not checked here; only the finishing state and the canceled
        // result matter.
        tap(page, "fa-api://finish");
        assertTrue(survey.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(survey).getResultCode());
    }

    @Test
    public void tappedLinkOpensAModalAndOtherNavigationsLoadHere() throws Exception {
        openSurvey(FAApiType.SOCIAL_ENQUETE.destination(signIn("hanako@example.com")));
        String link = "https://survey.example/ans/pc/help.html";

        // An SRC_ANCHOR_TYPE hit test tells the client that the user tapped an anchor, the one
        // case in which the link goes to a ModalActivity titled with the survey label.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
        assertTrue(tap(page, link));
        Intent modal = nextStarted();
        assertEquals(ModalActivity.class.getName(), modal.getComponent().getClassName());
        assertEquals("アンケート", modal.getStringExtra("title"));
        assertEquals(link, modal.getStringExtra("url"));

        // An UNKNOWN_TYPE hit test with no extra stands for a navigation the page started itself,
        // such as moving to page 2, and the false return leaves it to load in this WebView.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        assertFalse(tap(page, "https://survey.example/ans/pc/?key=abc&page=2"));
    }

    @Test
    public void newImageAfterTheSurveySendsOneScreenshotLog() throws Exception {
        String token = signIn("hanako@example.com");
        // The re_id of 12 in this URL is the value that the screenshot log must echo.
        openSurvey("https://survey.example/ans/pc/?key=abc&re_id=12");
        // A content URI for image 1 under external media; notifyChange on it plays the part of a
        // new screenshot reaching MediaStore.
        Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");

        survey.getContentResolver().notifyChange(image, null);
        // The log is sent asynchronously, so the test polls the stub until it arrives.
        waitFor("screenshot log", () -> !stub.screenshotLogs().isEmpty());
        Map<String, String> log = stub.screenshotLogs().get(0);
        assertEquals(token, log.get("token"));
        assertEquals("enquete", log.get("type"));
        assertEquals("12", log.get("re_id"));

        // A second change for the same survey, followed by 500 ms of idling, must not add a log:
        // the count stays at 1.
        survey.getContentResolver().notifyChange(image, null);
        idle(500);
        assertEquals(1, stub.screenshotLogs().size());
    }

    @Test
    public void archiveLoadsTheMembersListAndBackCloses() throws Exception {
        String token = signIn("hanako@example.com");
        // No extras are passed; the archive picks the signed-in token and loads the ARCHIVE
        // destination into wv_Arch.
        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
        WebView list = archive.findViewById(R.id.wv_Arch);
        assertEquals(FAApiType.ARCHIVE.destination(token), shadowOf(list).getLastLoadedUrl());

        // Unlike the survey, back closes the archive at once, with no dialog.
        back(archive);
        assertTrue(archive.isFinishing());
    }
}
