package com.braridex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.braridex.AppTestCase;
import com.braridex.appspecific.FAModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Onboarding, the push guide, and the notification permission that MainActivity asks for. */
public class WelcomePagesTest extends AppTestCase {

    @Test
    public void onboardingLoginMarksItDone() {
        OnBoardingActivity onboarding = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        WebView page = onboarding.findViewById(R.id.wv_Page);

        assertFalse(tap(page, "https://monitor.survey-app.example/"));
        assertTrue(tap(page, "fa-api://close"));
        assertFalse(FAModel.sharedInstance().isOnboardingFinished());

        assertTrue(tap(page, "fa-api://login"));
        assertTrue(FAModel.sharedInstance().isOnboardingFinished());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(onboarding.isFinishing());
    }

    @Test
    public void pushGuideCloseMarksItDoneAndOpensMain() {
        PushInfoActivity guide = Robolectric.buildActivity(PushInfoActivity.class).setup().get();
        WebView page = guide.findViewById(R.id.wv_Page);
        assertEquals("file:///android_asset/push_info.html", shadowOf(page).getLastLoadedUrl());

        assertTrue(tap(page, "fa-api://close"));
        assertTrue(FAModel.sharedInstance().isFinishPushInfo());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void mainAsksForNotificationsOnceAndRecordsTheAnswer() throws Exception {
        signIn("hanako@example.com");
        String[] permission = {Manifest.permission.POST_NOTIFICATIONS};

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // refused for good: still undetermined, so it is asked again
        main.onRequestPermissionsResult(request.requestCode, permission, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(FAModel.sharedInstance().isNotificationPermissionDetermined());

        // refused with a rationale still to show counts as determined
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        main.onRequestPermissionsResult(request.requestCode, permission, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(FAModel.sharedInstance().isNotificationPermissionDetermined());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }
}
