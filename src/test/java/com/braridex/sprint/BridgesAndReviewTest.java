/*
 * Reaches the JavaScript interfaces that the app registers on its WebViews by fetching them from
 * Robolectric's shadow WebView and calling them as page script would. Their effects are then
 * checked on views, evaluated scripts, started intents and logs. Each postMessage is followed by
 * idle(0), so that work posted to the main looper runs before the assertion. Analytics events and
 * the in-app review flow are read from ShadowLog under the FirebaseAnalytics and PlayCore tags.
 * Whether review is asked for depends on the stub's reviewPlaces setting.
 */
package com.braridex.sprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.braridex.AppTestCase;
import com.braridex.android.MainActivity;
import com.braridex.android.R;
import com.braridex.android.ResearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The bridges that pages reach (FANative, AnalyticsWebInterface) and the review prompt. */
public class BridgesAndReviewTest extends AppTestCase {

    /**
     * Returns the newest message for the tag, or an empty string when nothing was logged, so a
     * missing log fails as an unequal string rather than with an index error.
     */
    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void pageShowsAndHidesTheInterviewCloseButton() throws Exception {
        signIn("ichiro@example.com");
        InterviewActivity interview = Robolectric.buildActivity(InterviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InterviewActivity.class).putExtra("id", "502")).setup().get();
        // The shadow returns the object registered under the name FANative as a plain Object,
        // hence the cast.
        FANative bridge = (FANative) shadowOf((WebView) interview.findViewById(R.id.interview_webview)).getJavascriptInterface("FANative");
        View close = interview.findViewById(R.id.link_close);

        // show_close_button makes link_close VISIBLE, and hide_close_button makes it GONE rather
        // than INVISIBLE.
        bridge.postMessage("show_close_button");
        idle(0);
        assertEquals(View.VISIBLE, close.getVisibility());
        bridge.postMessage("hide_close_button");
        idle(0);
        assertEquals(View.GONE, close.getVisibility());
    }

    @Test
    public void permissionBridgeNotifiesThePageAndARefusalForGoodPointsToSettings() throws Exception {
        String token = signIn("hanako@example.com");
        ResearchActivity survey = Robolectric.buildActivity(ResearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ResearchActivity.class)
                        .putExtra("url", FAApiType.SOCIAL_ENQUETE.destination(token))).setup().get();
        WebView page = survey.findViewById(R.id.wv_Research);
        FANative bridge = (FANative) shadowOf(page).getJavascriptInterface("FANative");

        // With neither camera nor microphone granted, check_permission answers the page with a
        // permissionResult trigger carrying false.
        bridge.postMessage("check_permission");
        idle(0);
        assertEquals("$(document).trigger('permissionResult', false);", shadowOf(page).getLastEvaluatedJavascript());

        // request_permission asks for CAMERA and RECORD_AUDIO in that order; joining both arrays
        // compares names and order in one assertion.
        bridge.postMessage("request_permission");
        idle(0);
        ShadowActivity.PermissionsRequest request = shadowOf(survey).getLastRequestedPermission();
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        assertEquals(String.join(",", permissions), String.join(",", request.requestedPermissions));

        int denied = PackageManager.PERMISSION_DENIED;
        // Both are denied with no rationale flagged, which the screen treats as refused for good:
        // it tells the page false and shows an alert.
        survey.onRequestPermissionsResult(request.requestCode, permissions, new int[] {denied, denied});
        assertEquals("$(document).trigger('permissionResult', false);", shadowOf(page).getLastEvaluatedJavascript());
        Dialog alert = waitForDialog();
        // The alert's positive button opens the app-details settings for this package's URI.
        press(alert, DialogInterface.BUTTON_POSITIVE);
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.braridex.android", settings.getDataString());

        // Once both permissions are granted, the same message reports true to the page.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        bridge.postMessage("request_permission");
        idle(0);
        assertEquals("$(document).trigger('permissionResult', true);", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void analyticsBridgeReachesAnalytics() throws Exception {
        signIn("hanako@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The analytics bridge is registered on MainActivity's wb_Mypage WebView under the name
        // AnalyticsWebInterface.
        AnalyticsWebInterface bridge = (AnalyticsWebInterface) shadowOf((WebView) main.findViewById(R.id.wb_Mypage))
                .getJavascriptInterface("AnalyticsWebInterface");

        // The parameters are passed as a JSON string; the log lists them as count, rate, survey,
        // not in JSON order, with 2 and 0.5 kept as numbers.
        bridge.logEvent("survey_opened", "{\"survey\":\"abc\",\"count\":2,\"rate\":0.5}");
        assertEquals("event survey_opened count=2 rate=0.5 survey=abc", lastLog("FirebaseAnalytics"));
        bridge.setUserProperty("member_type", "panel");
        assertEquals("user property member_type=panel", lastLog("FirebaseAnalytics"));
    }

    @Test
    public void enabledPlaceThatTheStubSaysToShowStartsTheReviewFlow() throws Exception {
        signIn("hanako@example.com");
        // The activity is only set up; the review flow starts without any tap, because the stub
        // marks archive-point-home as a place to show.
        Robolectric.buildActivity(MainActivity.class).setup();

        // The request is asynchronous, so the test polls the PlayCore log for requestInAppReview.
        waitFor("review flow", () -> ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(log -> log.msg.contains("requestInAppReview")));
        assertTrue(stub.member("hanako@example.com").reviewsShown.contains("archive-point-home"));
    }

    @Test
    public void disabledPlaceAsksNothing() throws Exception {
        // The first place is removed before sign-in and archive-point-home is added back
        // afterwards, so the place is only missing from the settings seen at sign-in; the app must
        // still ask nothing.
        stub.settings().getJSONArray("reviewPlaces").remove(0);
        signIn("hanako@example.com");
        stub.settings().getJSONArray("reviewPlaces").put("archive-point-home");
        Robolectric.buildActivity(MainActivity.class).setup();

        // One second of idling gives any asynchronous review request time to show up before its
        // absence is asserted.
        idle(1000);
        assertTrue(stub.member("hanako@example.com").reviewsShown.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("PlayCore").isEmpty());
    }
}
