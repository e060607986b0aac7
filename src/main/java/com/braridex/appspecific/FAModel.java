/*
 * Reads and writes small pieces of persisted state: onboarding and push-guide flags, the
 * notification-permission check, auth and device tokens, the current sprint status, project and
 * chi values, review placement JSON, and an information check time. Each getter opens the private
 * SharedPreferences file named by FAConst.PREFERENCES_NAME through App's context and returns the
 * stored value or a default. Each setter writes one key and calls apply(), so the change is
 * visible to later getters in the process at once and is written to disk in the background. No
 * field caches values, and the singleton only supplies a shared receiver.
 */
package com.braridex.appspecific;

import android.content.Context;
import android.content.SharedPreferences;

import com.braridex.android.App;
import com.braridex.sprint.ChiMulti;

public class FAModel {
    public static final boolean IS_ANSWERZ = false;

    /**
     * Created on the first sharedInstance call and kept for the life of the process.
     */
    private static FAModel instance;

    public static FAModel sharedInstance() {
        if (instance == null) {
            instance = new FAModel();
        }
        return instance;
    }

    // オンボーディングをすでに終えたかどうか
    public boolean isOnboardingFinished() {
        // A missing key yields false, so a fresh install reports onboarding as not finished.
        SharedPreferences pref = App.getAppContext().getSharedPreferences(FAConst.PREFERENCES_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean("isOnboardingFinished", false);
    }

    public void setOnboardingFinished(boolean isOnboardingFinished) {
        SharedPreferences pref = App.getAppContext().getSharedPreferences(FAConst.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isOnboardingFinished", isOnboardingFinished);
        editor.apply();
    }

    // プッシュ通知の案内を終えたかどうか
    public boolean isFinishPushInfo() {
        SharedPreferences pref = App.getAppContext().getSharedPreferences(FAConst.PREFERENCES_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean("isFinishPushInfo", false);
    }

    public void setFinishPushInfo(boolean isFinishPushInfo) {
        SharedPreferences pref = App.getAppContext().getSharedPreferences(FAConst.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isFinishPushInfo", isFinishPushInfo);
        editor.apply();
    }

    // プッシュ通知許諾のダイアログを表示すべきかのチェックを通過したかどうか
    public boolean isNotificationPermissionDetermined() {
        SharedPreferences pref = App.getAppContext().getSharedPreferences(FAConst.PREFERENCES_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean("isNotificationPermissionDetermined", false);
    }

    public void setNotificationPermissionDetermined(boolean isNotificationPermissionDetermined) {
        SharedPreferences pref = App.getAppContext().getSharedPreferences(FAConst.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isNotificationPermissionDetermined", isNotificationPermissionDetermined);
        editor.apply();
    }

    public String getToken() {
        SharedPreferences pref = App.getAppContext().getSharedPreferences(FAConst.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns null when no token was stored, and also after setToken(null), because putString
        // with null removes the key. FAUtils.autoLogout treats null as already logged out.
        return pref.getString("token", null);
    }

    public void setToken(String token) {
        SharedPreferences pref = App.getAppContext().getSharedPreferences(FAConst.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("token", token);
        editor.apply();
    }

    public String getDeviceToken() {
        SharedPreferences pref = App.getAppContext().getSharedPreferences(FAConst.PREFERENCES_NAME, Context.MODE_PRIVATE);
        return pref.getString("device_token", null);
    }

    public void setDeviceToken(String device_token) {
        SharedPreferences pref = App.getAppContext().getSharedPreferences(FAConst.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("device_token", device_token);
        editor.apply();
    }

    public int getSprintStatus() {
        SharedPreferences pref = App.getAppContext().getSharedPreferences(FAConst.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns 0 when unset, which is the same value clearSprintSettings writes, so a cleared
        // state and a never-set state read the same.
        return pref.getInt("sprint_status", 0);
    }

    public void setSprintStatus(int sprintStatus) {
        SharedPreferences pref = App.getAppContext().getSharedPreferences(FAConst.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("sprint_status", sprintStatus);
        editor.apply();
    }

    public String getSprintProjectId() {
        SharedPreferences pref = App.getAppContext().getSharedPreferences(FAConst.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // After clearSprintSettings this returns an empty string, not null: that method stores ""
        // here, and null is returned only when the key was never written.
        return pref.getString("project_id", null);
    }

    public void setSprintProjectId(String projectId) {
        SharedPreferences pref = App.getAppContext().getSharedPreferences(FAConst.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("project_id", projectId);
        editor.apply();
    }

    public String getChiDirect() {
        SharedPreferences pref = App.getAppContext().getSharedPreferences(FAConst.PREFERENCES_NAME, Context.MODE_PRIVATE);
        return pref.getString("chi_direct", null);
    }

    public void setChiDirect(String direct) {
        SharedPreferences pref = App.getAppContext().getSharedPreferences(FAConst.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("chi_direct", direct);
        editor.apply();
    }

    public ChiMulti getChiMulti() {
        SharedPreferences pref = App.getAppContext().getSharedPreferences(FAConst.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // When unset, -1 is handed to ChiMulti.valueOf, and that method decides what the value
        // maps to.
        return ChiMulti.valueOf(pref.getInt("chi_multi", -1));
    }

    public void setChiMulti(ChiMulti multi) {
        SharedPreferences pref = App.getAppContext().getSharedPreferences(FAConst.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The setter stores multi.value, so a null argument throws NullPointerException before
        // anything is written.
        editor.putInt("chi_multi", multi.value);
        editor.apply();
    }

    /**
     * Resets the four sprint keys through four separate editors and apply calls rather than one
     * edit. chi_direct is removed (null) while project_id becomes "", and chi_multi gets
     * ChiMulti.Invalid's value.
     */
    public void clearSprintSettings() {
        setSprintStatus(0);
        setSprintProjectId("");
        setChiDirect(null);
        setChiMulti(ChiMulti.Invalid);
    }

    public String getReviewPlace() {
        SharedPreferences pref = App.getAppContext().getSharedPreferences(FAConst.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The value is expected to be JSON object text keyed by placement name, which
        // FAUtils.checkReviewPlace parses.
        return pref.getString("review_place", null);
    }

    public void setReviewPlace(String review) {
        SharedPreferences pref = App.getAppContext().getSharedPreferences(FAConst.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("review_place", review);
        editor.apply();
    }

    public String getInformationCheckTime() {
        SharedPreferences pref = App.getAppContext().getSharedPreferences(FAConst.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Kept as a string in whatever format the caller passes; nothing here parses it.
        return pref.getString("information_check_time", null);
    }

    public void setInformationCheckTime(String check_time) {
        SharedPreferences pref = App.getAppContext().getSharedPreferences(FAConst.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("information_check_time", check_time);
        editor.apply();
    }
}
