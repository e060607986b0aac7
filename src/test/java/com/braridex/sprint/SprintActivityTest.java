/*
 * Drives SprintActivity, the screening screen for project 501, and its hand-offs to MainActivity,
 * InterviewActivity and ImageActivity. The stub server supplies the sprint status and the
 * countdown. Sprint progress lives in FAModel's shared instance (status, project id, chi_direct),
 * which tests set before open or read after taps. open replaces the activity and WebView fields.
 * waitForCountdown polls rest_time until a running countdown shows, and several tests wait for it
 * before tapping.
 */
package com.braridex.sprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.braridex.AppTestCase;
import com.braridex.android.MainActivity;
import com.braridex.android.R;
import com.braridex.appspecific.FAModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class SprintActivityTest extends AppTestCase {

    /**
     * Most tests sign in with this account; the test without a countdown uses one that the stub
     * places at the interview stage.
     */
    private static final String MAIL = "hanako@example.com";

    private SprintActivity sprint;
    private WebView page;

    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SprintActivity.class).putExtra("id", "501");
        sprint = Robolectric.buildActivity(SprintActivity.class, intent).setup().get();
        page = sprint.findViewById(R.id.audition_webview);
    }

    /**
     * The countdown reads as a space, then 3 or 4 minutes, then seconds, for example " 3:59".
     */
    private void waitForCountdown() {
        TextView rest = sprint.findViewById(R.id.rest_time);
        waitFor("countdown", () -> rest.getText().toString().matches(" [34]:[0-5]\\d"));
    }

    @Test
    public void statusFromTheStubStartsTheCountdownAndParticipateRecordsIt() throws Exception {
        String token = signIn(MAIL);
        open();
        // The URL starts with the SPRINT destination on web.service-b.example, then id=501 and a
        // time parameter whose value is not checked.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(FAApiType.SPRINT.destination(token, "web.service-b.example") + "&id=501&time="));
        // Before participating there is no refuse button at all and the status image is invisible;
        // participating adds the button to audition_toolbar and shows the image.
        assertNull(sprint.findViewById(R.id.refuse_button));
        assertEquals(View.INVISIBLE, sprint.findViewById(R.id.status_image).getVisibility());
        waitForCountdown();

        tap(page, "fa-api://participate");
        // Participating records status 1 and the project id.
        assertEquals(1, FAModel.sharedInstance().getSprintStatus());
        assertEquals("501", FAModel.sharedInstance().getSprintProjectId());
        assertEquals(sprint.findViewById(R.id.audition_toolbar), sprint.findViewById(R.id.refuse_button).getParent());
        assertEquals(View.VISIBLE, sprint.findViewById(R.id.status_image).getVisibility());
    }

    @Test
    public void refuseConfirmedFinishesTheSprintAndLogsIt() throws Exception {
        signIn(MAIL);
        // Status, project and chi_direct are set before open, so the screen starts as already
        // participating.
        FAModel.sharedInstance().setSprintStatus(1);
        FAModel.sharedInstance().setSprintProjectId("501");
        FAModel.sharedInstance().setChiDirect("4");
        open();
        waitForCountdown();

        tap(page, "fa-api://refuse");
        // The refuse link asks for confirmation in a dialog whose title asks whether to decline
        // answering.
        assertEquals("回答を辞退しますか?", titleOf(waitForDialog()));
        press(waitForDialog(), DialogInterface.BUTTON_POSITIVE);

        // Confirming tells the stub that the sprint is finished and resets FAModel to status 0, an
        // empty project id and a null chi_direct; the screen closes with a canceled result.
        assertTrue(stub.member(MAIL).sprintFinished);
        assertEquals(0, FAModel.sharedInstance().getSprintStatus());
        assertEquals("", FAModel.sharedInstance().getSprintProjectId());
        assertNull(FAModel.sharedInstance().getChiDirect());
        assertTrue(sprint.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sprint).getResultCode());
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        String event = events.get(events.size() - 1).msg;
        // Both timer values must be 3 or 4, matching the minutes the countdown showed.
        assertTrue(event, event.matches("event screening_refused timer=[34] timer_s=[34]"));
    }

    @Test
    public void refuseWithoutACountdownStillFinishesAndLogsNoTimeLeft() throws Exception {
        // the interview stage (status 4) has no screening countdown
        signIn("ichiro@example.com");
        open();
        tap(page, "fa-api://refuse");
        press(waitForDialog(), DialogInterface.BUTTON_POSITIVE);

        assertTrue(sprint.isFinishing());
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // With no countdown running, both timer values are logged as 0.
        assertEquals("event screening_refused timer=0 timer_s=0", events.get(events.size() - 1).msg);
    }

    @Test
    public void withoutATokenTheScreenOpensAndResumesEmpty() {
        // No sign-in means no token: setup still completes, but nothing is loaded, so the last URL
        // is null.
        open();
        assertNull(shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void interviewLinkSetsStatusAndMainOpensTheInterview() throws Exception {
        signIn(MAIL);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping a sprint link on the Mypage WebView makes MainActivity start SprintActivity,
        // which launch then builds from that same intent.
        tap(main.findViewById(R.id.wb_Mypage), "fa-api://sprint?id=501");
        Intent request = nextStarted();
        sprint = launch(request);
        page = sprint.findViewById(R.id.audition_webview);

        tap(page, "fa-api://participate");
        // The interview link sets status 3 and closes the screen with RESULT_OK.
        tap(page, "fa-api://interview");
        assertEquals(3, FAModel.sharedInstance().getSprintStatus());
        assertTrue(sprint.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sprint).getResultCode());

        // Handing that result back to MainActivity makes it start InterviewActivity for the same
        // project id.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(sprint).getResultIntent());
        Intent interview = nextStarted();
        assertEquals(InterviewActivity.class.getName(), interview.getComponent().getClassName());
        assertEquals("501", interview.getStringExtra("id"));
    }

    @Test
    public void imageLinkShowsTheScreeningImageUriEncoded() throws Exception {
        signIn(MAIL);
        open();
        waitForCountdown();

        tap(page, "fa-api://image");
        Intent viewer = nextStarted();
        // The viewer gets the image URL raw, space and parentheses included.
        assertEquals("https://monitor.survey-app.example/sprint/images/501 theme(1).png", viewer.getStringExtra("image_url"));
        ImageActivity image = launch(viewer);
        WebView imagePage = image.findViewById(R.id.image_webview);
        // ImageActivity puts the URL into the query of the IMAGE page, encoding :, / and the space
        // as %3A, %2F and %20 but keeping the parentheses.
        assertEquals(FAApiType.IMAGE.destination(null)
                        + "?image_url=https%3A%2F%2Fmonitor.survey-app.example%2Fsprint%2Fimages%2F501%20theme(1).png",
                shadowOf(imagePage).getLastLoadedUrl());
    }
}
