/*
 * Boots BootActivity under Robolectric and checks which screen it starts next, given the stored
 * flags and token. It also checks that a server minimum version above this build brings up an
 * update dialog that leads to the store listing.
 */
package com.braridex.android;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.braridex.AppTestCase;
import com.braridex.appspecific.FAModel;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BootActivityTest extends AppTestCase {

    /**
     * Builds a fresh BootActivity on each call, so a test can change the model between calls and
     * see the new route. It returns the class name of the next started activity, with the
     * permission request skipped.
     */
    private String bootTo() {
        Robolectric.buildActivity(BootActivity.class).setup();
        return nextStarted().getComponent().getClassName();
    }

    @Test
    public void freshInstallGoesToOnboarding() {
        assertEquals(OnBoardingActivity.class.getName(), bootTo());
    }

    @Test
    public void routesByTokenAndFlags() throws Exception {
        // With onboarding done but no token, boot goes to login. A token then leads to the
        // push-info screen, and boot reaches the main screen only when the push-info flag is set
        // as well.
        FAModel.sharedInstance().setOnboardingFinished(true);
        assertEquals(LoginActivity.class.getName(), bootTo());

        signIn("hanako@example.com");
        assertEquals(PushInfoActivity.class.getName(), bootTo());

        FAModel.sharedInstance().setFinishPushInfo(true);
        assertEquals(MainActivity.class.getName(), bootTo());
    }

    @Test
    public void serverMinimumAboveThisVersionAsksForUpdate() throws Exception {
        // The stub reports a minimum Android version above the installed one, which must make boot
        // show the update dialog instead of routing.
        stub.settings().put("minVersionAndroid", "1.6.0");
        Robolectric.buildActivity(BootActivity.class).setup();

        Dialog dialog = waitForDialog();
        assertEquals("アプリの更新", titleOf(dialog));
        // Pressing the positive button must open the app's market: listing as a view intent.
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.braridex.android", store.getDataString());
    }
}
