/*
 * Converts analytics calls made by page scripts into FirebaseAnalytics calls. logEvent first turns
 * its JSON parameter string into a Bundle through bundleFromJson and then logs it, while
 * setUserProperty passes its arguments straight through. The only state is the FirebaseAnalytics
 * instance, fetched once in the constructor.
 */
package com.braridex.sprint;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Hands the analytics calls of web content to FirebaseAnalytics. Pages reach it as
 * "AnalyticsWebInterface".
 */
public class AnalyticsWebInterface {

    private static final String TAG = "AnalyticsWebInterface";

    private final FirebaseAnalytics analytics;

    public AnalyticsWebInterface(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Only methods that carry this annotation can be called from JavaScript once the object is
     * added to a WebView.
     */
    @JavascriptInterface
    public void logEvent(String name, String jsonParams) {
        analytics.logEvent(name, bundleFromJson(jsonParams));
    }

    @JavascriptInterface
    public void setUserProperty(String name, String value) {
        analytics.setUserProperty(name, value);
    }

    // JSONオブジェクトをBundleに変換する
    private Bundle bundleFromJson(String json) {
        Bundle result = new Bundle();
        // A null or empty string gives an empty Bundle, so the event is still logged, just without
        // parameters.
        if (json == null || json.isEmpty()) {
            return result;
        }
        try {
            // Malformed text throws here, before any key is copied, so the catch leads to an empty
            // Bundle being returned.
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = object.get(key);
                // JSONObject gives small whole numbers as Integer, larger ones as Long and
                // decimals as Double; for example {"n":3,"p":1.5} becomes putInt n=3 and putDouble
                // p=1.5.
                if (value instanceof String) {
                    result.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    result.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    result.putLong(key, (Long) value);
                } else if (value instanceof Double) {
                    result.putDouble(key, (Double) value);
                } else {
                    // Booleans, nulls, arrays and nested objects are dropped with this warning,
                    // and the remaining keys are still copied.
                    Log.w(TAG, "value of " + key + " is not a string or a number");
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "params are not a JSON object: " + json);
        }
        return result;
    }
}
