/*
 * Checks the HTML pages bundled as assets and the first-run screens: onboarding, the push guide,
 * and the notification permission request from MainActivity. The asset test opens each page and
 * looks for the fa-api links and placeholders that its screen routes. The screen tests tap WebView
 * links, then read the flags that FAModel's shared instance keeps for onboarding, the push guide
 * and the permission outcome. They also check which activity is started next.
 */
package com.braridex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.webkit.WebView;

import com.braridex.AppTestCase;
import com.braridex.appspecific.FAModel;
import com.braridex.sprint.FAApiType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

/** Onboarding, the push guide, and the notification permission that MainActivity asks for. */
public class WelcomePagesTest extends AppTestCase {

    @Test
    public void localPagesHoldTheLinksTheirScreensRoute() throws Exception {
        // Assets come from the application context, so this reads the files packed with the app.
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // Each row holds an asset name followed by the strings that page must contain; rows
        // holding only a name, such as blank.html, just have to open, since AssetManager.open
        // throws for a missing file.
        String[][] pages = {
                {"login.html", "fa-api://login?mail=", "fa-api://register", "fa-api://reminder", "fa-api://news"},
                {"onboarding01.html", "fa-api://login"},
                {"push_info.html", "fa-api://close"},
                {"about_fastask.html", "{$version}", "fa-api://license", "fa-api://kiyaku", "fa-api://privacy"},
                {"reload.html", "fa-api://reload"},
                {"blank.html"},
                {"profile_background.html"}};
        for (String[] page : pages) {
            // The whole page is read and decoded as UTF-8 before searching.
            String html = new String(assets.open(page[0]).readAllBytes(), StandardCharsets.UTF_8);
            // The index starts at 1 to skip the file name, and the failure message names both the
            // page and the missing string.
            for (int i = 1; i < page.length; i++) {
                assertTrue(page[0] + " lacks " + page[i], html.contains(page[i]));
            }
        }
        // BitmapFactory.decodeStream returns null for data it cannot decode, so each image path
        // that ModalActivity gives for these two types must point to a real image asset.
        for (FAApiType type : new FAApiType[] {FAApiType.INQUIRY, FAApiType.ABOUNT}) {
            assertNotNull(BitmapFactory.decodeStream(assets.open(ModalActivity.getImagePath(type))));
        }
    }

    @Test
    public void onboardingLoginMarksItDone() {
        OnBoardingActivity onboarding = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        WebView page = onboarding.findViewById(R.id.wv_Page);

        // An ordinary https link is left to the WebView.
        assertFalse(tap(page, "https://monitor.survey-app.example/"));
        // The close link is handled but does not mark onboarding as finished; only the login link
        // does.
        assertTrue(tap(page, "fa-api://close"));
        assertFalse(FAModel.sharedInstance().isOnboardingFinished());

        assertTrue(tap(page, "fa-api://login"));
        assertTrue(FAModel.sharedInstance().isOnboardingFinished());
        // Login also starts LoginActivity and closes onboarding.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(onboarding.isFinishing());
    }

    @Test
    public void pushGuideCloseMarksItDoneAndOpensMain() {
        PushInfoActivity guide = Robolectric.buildActivity(PushInfoActivity.class).setup().get();
        WebView page = guide.findViewById(R.id.wv_Page);
        // The guide loads push_info.html from the android_asset file URL, the same page whose
        // close link the asset test checks.
        assertEquals("file:///android_asset/push_info.html", shadowOf(page).getLastLoadedUrl());

        assertTrue(tap(page, "fa-api://close"));
        // Closing sets the push-info flag and moves on to MainActivity.
        assertTrue(FAModel.sharedInstance().isFinishPushInfo());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void mainAsksForNotificationsOnceAndRecordsTheAnswer() throws Exception {
        signIn("hanako@example.com");
        // The same one-element array is passed with both permission results.
        String[] permission = {Manifest.permission.POST_NOTIFICATIONS};

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A request already exists right after setup, so MainActivity asks on its first launch
        // without any tap.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // refused for good: still undetermined, so it is asked again
        main.onRequestPermissionsResult(request.requestCode, permission, new int[] {PackageManager.PERMISSION_DENIED});
        // The first denial arrives with no rationale flagged, and the answer is left undetermined.
        assertFalse(FAModel.sharedInstance().isNotificationPermissionDetermined());

        // refused with a rationale still to show counts as determined
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        // The same request code is reused, now with the rationale flag set on the package manager
        // shadow.
        main.onRequestPermissionsResult(request.requestCode, permission, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(FAModel.sharedInstance().isNotificationPermissionDetermined());

        // Once the answer is recorded, a fresh MainActivity makes no request, so the shadow has
        // none to return.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }
}
