/*
 * Exercises InterviewActivity, the chat interview screen for project 502, against the stub server.
 * The tests cover the URL it loads and the sprint status it records. They also cover the
 * countdown, the messages passed to the page, the side link view, camera uploads, and which
 * origins may use the camera and microphone. open builds the activity, with an autoMulti extra
 * when one is given, and keeps the controller so that tests can drive pause, stop and destroy.
 * Scripts sent to the page are loaded as javascript: URLs, so lastScript reads them back as the
 * WebView's last loaded URL.
 */
package com.braridex.sprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.braridex.AppTestCase;
import com.braridex.android.R;
import com.braridex.appspecific.FAModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class InterviewActivityTest extends AppTestCase {

    /**
     * The account signed in by every test here.
     */
    private static final String MAIL = "ichiro@example.com";

    /**
     * Kept so that tests can end the lifecycle and check that nothing keeps running after destroy.
     */
    private ActivityController<InterviewActivity> controller;
    private InterviewActivity interview;
    private WebView page;

    /**
     * A null autoMulti leaves the extra out. Each call replaces all three fields with a fresh
     * activity, while FAModel state carries over between calls.
     */
    private void open(String autoMulti) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterviewActivity.class).putExtra("id", "502");
        if (autoMulti != null) {
            intent.putExtra("autoMulti", autoMulti);
        }
        controller = Robolectric.buildActivity(InterviewActivity.class, intent).setup();
        interview = controller.get();
        page = interview.findViewById(R.id.interview_webview);
    }

    private String lastScript() {
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void urlCarriesTheSprintDomainChiDirectAndAutoMulti() throws Exception {
        String token = signIn(MAIL);
        // chi_direct and sprintDomain are set before open because the URL is built at creation;
        // with sprintDomain "1" the host is chat.service-a.example, and id, chi_direct and
        // auto_multi are appended in that order.
        FAModel.sharedInstance().setChiDirect("7");
        stub.settings().put("sprintDomain", "1");
        open("1");

        assertEquals(FAApiType.INTERVIEW.destination(token, "chat.service-a.example") + "&id=502&chi_direct=7&auto_multi=1",
                shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void startInterviewRecordsStatusOnlyInAutoMulti() throws Exception {
        signIn(MAIL);
        open(null);
        // Without autoMulti, starting the interview leaves the status at 0; with autoMulti "1",
        // the same link stores status 3 and project 502.
        tap(page, "fa-api://start_interview?opensourceToken=chat-1");
        assertEquals(0, FAModel.sharedInstance().getSprintStatus());

        open("1");
        tap(page, "fa-api://start_interview?opensourceToken=chat-1");
        assertEquals(3, FAModel.sharedInstance().getSprintStatus());
        assertEquals("502", FAModel.sharedInstance().getSprintProjectId());
    }

    @Test
    public void countdownStartsFromTheStubOnceThePageIsLoaded() throws Exception {
        signIn(MAIL);
        open(null);
        // The page-finished callback is fired by hand, since the countdown starts only once the
        // page has loaded.
        clientOf(page).onPageFinished(page, shadowOf(page).getLastLoadedUrl());

        android.widget.TextView rest = interview.findViewById(R.id.rest_time);
        // The countdown shows minutes and seconds starting at 24 or 25 minutes, for example
        // "24:59".
        waitFor("countdown", () -> rest.getText().toString().matches("2[45]:[0-5]\\d"));

        // a reload starts the countdown again; once the screen closes, no countdown ticks on
        clientOf(page).onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        idle(1000);
        // After destroy, the text is read once, then 2.1 s of idling, more than two one-second
        // ticks, must leave it unchanged.
        controller.pause().stop().destroy();
        idle(100);
        String shown = rest.getText().toString();
        idle(2100);
        assertEquals(shown, rest.getText().toString());
    }

    @Test
    public void sentMessageReachesThePageEncoded() throws Exception {
        signIn(MAIL);
        open(null);
        EditText message = interview.findViewById(R.id.message_box);
        // setText fires the activity's TextWatcher, which loads recordInput with the text encoded
        // twice: the quote becomes %27 and then %2527, % becomes %2525, the newline becomes %250A,
        // and spaces stay as they are.
        message.setText("it's 100%\nok");
        assertEquals("javascript:$(document).trigger('recordInput', ['it%2527s 100%2525%250Aok']);", lastScript());

        // the clearing after the send is reported too; here only the send is looked at
        message.removeTextChangedListener(interview);
        // The click empties the box and loads sendMessage with the same double encoding; because
        // the watcher was removed, the clearing does not replace this as the last loaded URL.
        interview.findViewById(R.id.submit_button).performClick();
        assertEquals("", message.getText().toString());
        assertEquals("javascript:$(document).trigger('sendMessage', ['it%2527s 100%2525%250Aok']);", lastScript());
    }

    @Test
    public void linkOpensTheLinkViewAndCloseBringsTheChatBack() throws Exception {
        signIn(MAIL);
        open(null);
        WebView link = interview.findViewById(R.id.link_webview);
        View close = interview.findViewById(R.id.link_close);
        View chatbox = interview.findViewById(R.id.chatbox);

        // An https link tapped in the chat is handled by loading it into link_webview, which takes
        // weight 1 while chatbox collapses to height 0.
        assertTrue(tap(page, "https://www.example.org/article"));
        assertEquals("https://www.example.org/article", shadowOf(link).getLastLoadedUrl());
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(1f, ((LinearLayout.LayoutParams) link.getLayoutParams()).weight, 0f);
        assertEquals(0, chatbox.getLayoutParams().height);

        // Closing hides the button as INVISIBLE, tells the page to log the end, gives weight 1
        // back to the chat page and collapses the link toolbar.
        close.performClick();
        assertEquals(View.INVISIBLE, close.getVisibility());
        assertEquals("javascript:sendEndLogMessage();", lastScript());
        assertEquals(1f, ((LinearLayout.LayoutParams) page.getLayoutParams()).weight, 0f);
        assertEquals(0, interview.findViewById(R.id.link_toolbar).getLayoutParams().height);
    }

    @Test
    public void cameraPhotoIsUploadedAndHandedToThePage() throws Exception {
        signIn(MAIL);
        // CAMERA is granted before open, so the camera button goes straight to the capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        open(null);
        // The chat is started before the camera is used.
        tap(page, "fa-api://start_interview?opensourceToken=chat-1");

        interview.findViewById(R.id.camera_button).performClick();
        Intent capture = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A 64x48 JPEG is written as camera.jpg in the external cache directory, the file the
        // screen reads after a capture result.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(new File(interview.getExternalCacheDir(), "camera.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, so the photo is taken only from that file.
        shadowOf(interview).receiveResult(capture, Activity.RESULT_OK, null);
        waitFor("upload", () -> !stub.uploads().isEmpty());
        // The page is told through an upload2 trigger whose payload names the file photo.png,
        // although a JPEG was written.
        waitFor("page told", () -> lastScript().startsWith("javascript:$(document).trigger('upload2', ['"));
        assertTrue(lastScript().contains("\"name\":\"photo.png\""));

        // a photo still uploading when the screen closes is dropped quietly
        shadowOf(interview).receiveResult(capture, Activity.RESULT_OK, null);
        // The activity is destroyed while the second upload is in flight. The test then waits for
        // the stub to receive it and idles 500 ms so the late callback runs; it passes as long as
        // nothing throws.
        controller.pause().stop().destroy();
        waitFor("second upload", () -> stub.uploads().size() == 2);
        idle(500);
    }

    @Test
    public void cameraAndMicrophoneGoOnlyToTheInterviewPagesOwnOrigin() throws Exception {
        signIn(MAIL);
        open(null);
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        // The page's own origin is rebuilt from the loaded URL's scheme and authority plus a
        // trailing slash.
        Uri interviewPage = Uri.parse(shadowOf(page).getLastLoadedUrl());

        MediaRequest own = new MediaRequest(interviewPage.getScheme() + "://" + interviewPage.getAuthority() + "/");
        // For its own origin, only video and audio capture are granted; the MIDI resource the
        // request also lists is left out.
        chrome.onPermissionRequest(own);
        assertArrayEquals(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE }, own.granted);

        // Any other origin is denied and grant is never called, so granted stays null.
        MediaRequest embedded = new MediaRequest("https://ads.example.org/");
        chrome.onPermissionRequest(embedded);
        assertNull(embedded.granted);
        assertTrue(embedded.denied);
    }

    /** What a page's getUserMedia call hands the chrome client. */
    private static class MediaRequest extends PermissionRequest {
        /**
         * Parsed once in the constructor and returned on every getOrigin call.
         */
        private final Uri origin;
        /**
         * Both fields record how the chrome client answered: granted stays null and denied stays
         * false until one of them is called.
         */
        String[] granted;
        boolean denied;

        MediaRequest(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override
        public Uri getOrigin() {
            return origin;
        }

        @Override
        public String[] getResources() {
            // MIDI sysex is listed alongside the two media resources so the test can see the
            // client grant a narrower set than it was asked for.
            return new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_MIDI_SYSEX };
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }
}
