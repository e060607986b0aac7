/*
 * Keeps the one Application instance in a static field so other code can reach it without a
 * Context.
 */
package com.braridex.android;

import android.app.Application;

public class App extends Application {
    private static App mAppContext;
    private static final boolean DISABLE_DEBUG_BUILD_GA = true;

    public App() {
        mAppContext = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public static App getAppContext() {
        return mAppContext;
    }
}
