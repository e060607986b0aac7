package com.braridex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import android.webkit.WebViewClient;

import com.braridex.appspecific.FAModel;
import com.braridex.stub.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The app under Robolectric against the stub server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected StubServer stub;

    @Before
    public void startStub() {
        stub = StubServer.start();
    }

    /** The state that boot and a login leave: the review places and the member's token. */
    protected String signIn(String mail) throws Exception {
        FAModel.sharedInstance().setReviewPlace(stub.reviewPlacesJson());
        String token = stub.issueToken(mail);
        FAModel.sharedInstance().setToken(token);
        return token;
    }

    public static WebViewClient clientOf(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    /** Hands a link to the screen's WebViewClient, as the page would; true when it took it. */
    public static boolean tap(WebView webView, String url) {
        return clientOf(webView).shouldOverrideUrlLoading(webView, url);
    }

    /** Runs the main looper, and lets OkHttp's threads answer, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(50);
        }
    }

    /** Lets the app work for the given time: real time for other threads, clock time for the looper. */
    public static void idle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next activity that the app started, waiting for it; the system's permission dialog aside. */
    public static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitFor("a started activity", () -> {
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next[0].getAction());
        });
        return next[0];
    }

    /** Starts the activity of an intent that the app sent, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        assertNotNull(intent.getComponent());
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The title of an AlertDialog of either kind. */
    public static String titleOf(Dialog dialog) {
        if (dialog instanceof android.app.AlertDialog) {
            return shadowOf((android.app.AlertDialog) dialog).getTitle().toString();
        }
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title.getText().toString();
    }

    public static String messageOf(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** Presses a button of an AlertDialog of either kind, and lets its listener run. */
    public static void press(Dialog dialog, int which) {
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Dialog waitForDialog() {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
