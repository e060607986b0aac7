/*
 * Blocks screenshots of one activity and reports a change in the external image store to a server.
 * disableAndLogScreenshot sets FLAG_SECURE on the window, registers a ContentObserver for the
 * images collection, and adds lifecycle callbacks that remove the observer when that activity is
 * destroyed. onChange builds a URL from the stored token, the target's id and its type, sends it
 * synchronously and then unregisters itself, so later changes are not reported.
 */
package com.braridex.sprint;

import android.app.Activity;
import android.app.Application;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.braridex.appspecific.FAModel;
import com.braridex.appspecific.FAUtils;

public class ScreenshotDisabler extends ContentObserver {

    public static void disableAndLogScreenshot(final Target target) {
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
        target.activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        final ScreenshotDisabler contentObserver = new ScreenshotDisabler(target);
        // true also watches descendant URIs, so a single new image row triggers onChange.
        target.activity.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);

        target.activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) { }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // These callbacks fire for every activity in the app, so only the target's
                // destruction removes the observer and this callback.
                if (activity == target.activity) {
                    target.activity.getContentResolver().unregisterContentObserver(contentObserver);
                    target.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivityResumed(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
        });
    }

    /**
     * Subclasses supply the id; the handler sets the thread onChange runs on, and type is sent
     * with the report.
     */
    public static abstract class Target {
        protected final Handler handler;
        protected final Activity activity;
        protected final String type;

        public Target(Activity activity, Handler handler, String type) {
            this.activity = activity;
            this.handler = handler;
            this.type = type;
        }

        protected abstract String getResearchOrProjectId();
    }


    private Target target;

    private ScreenshotDisabler(Target target) {
        super(target.handler);
        this.target = target;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);

        FAUtils.HttpRequestResult result = new FAUtils.HttpRequestResult();
        String token = FAModel.sharedInstance().getToken();
        try {
            final String url = FAApiType.SCREENSHOT.screenShotDestination(token, target.getResearchOrProjectId(), target.type);
            // Errors are swallowed and finally unregisters regardless, so a failed report is not
            // retried.
            FAUtils.syncHttpRequest(url, result);
        }
        catch (Exception e) {
            // No-op
        } finally {
            this.target.activity.getContentResolver().unregisterContentObserver(this);
        }
    }
}
