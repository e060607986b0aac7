/*
 * Checks and requests Android runtime permissions for a FragmentActivity and reports camera and
 * microphone status to a WebView page. checkPermissions filters requested names down to those not
 * yet granted, and checkAndRequestPermissions builds on it to launch the system dialog.
 * checkResultAndShowAlertIfNeeded then reads the grant results and shows one settings alert when a
 * denied permission can no longer be asked for. handlePermissionApi links these to the page
 * through notifyResultToWebView. The nested Notification helper keeps a determined flag on
 * FAModel's shared instance, so the notification request is not repeated once that flag is set.
 */
package com.braridex.sprint;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.braridex.appspecific.FAModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * WebView/アプリの権限管理
 */
public class FAPermissionManager {
    /**
     * Built eagerly when the class loads; the constructor is private, so getInstance always
     * returns this one object and its label map.
     */
    static private FAPermissionManager singleton = new FAPermissionManager();
    static public FAPermissionManager getInstance() { return singleton; }

    // 権限の種類に紐づく表示用テキスト
    private final Map<String, String> permissionLabel = new HashMap<String, String>();

    private FAPermissionManager() {
        permissionLabel.put(Manifest.permission.CAMERA, "カメラ");
        permissionLabel.put(Manifest.permission.RECORD_AUDIO, "マイク");
    }

    /**
     * Joins the labels of known permissions with a middle dot, in the given order, skipping any
     * permission without a label; CAMERA then RECORD_AUDIO gives カメラ・マイク, and an array with no
     * known permission gives an empty string.
     */
    private String permissionsLabel(String[] permissions) {
        ArrayList<String> labels = new ArrayList<String>();
        for (String permission : permissions) {
            if (this.permissionLabel.containsKey(permission)) {
                labels.add(this.permissionLabel.get(permission));
            }
        }
        return String.join("・", labels);
    }

    /**
     * @param activity
     * @param permissions
     * @return 権限が付与されていない権限のリスト
     *
     * Android OSに対して権限確認をとります
     */
    String[] checkPermissions(FragmentActivity activity, String[] permissions) {
        // Keeps the input order; an empty input array yields an empty result, which callers read
        // as all granted.
        ArrayList<String> ungranted = new ArrayList<String>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ungranted.add(permission);
            }
        }
        return ungranted.toArray(new String[ungranted.size()]);
    }

    /**
     * @param activity
     * @param permissions
     * @param requestCode
     * @return permissions(複数権限)の全権限が付与済みの場合はtrue そうでない場合はfalse
     *
     * Android OSに対して権限の確認を問い合わせて、許可されて居なかった場合のみ付与要求をします
     */
    public boolean checkAndRequestPermissions(FragmentActivity activity, String[] permissions, int requestCode) {
        String[] ungranted = checkPermissions(activity, permissions);

        // 全権限が付与されていれば、checkAndRequestPermissionsを終了します
        if (ungranted.length == 0) {
            return true;
        }

        // 未付与の権限がある場合は、権限の付与を要求します。
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        // false means a system dialog was launched for the full permissions array, not only the
        // ungranted ones, and the user's answer arrives later through the activity's permission
        // result callback under requestCode.
        return false;
    }

    /**
     * @param sprintActivity
     * @param permissions
     * @param grantResults
     * @return 全ての権限が許可された場合はtrue, そうでない場合はfalse
     *
     * Android OSに対する付与要求でユーザが選択した結果を処理します
     */
    public boolean checkResultAndShowAlertIfNeeded(SprintHost sprintActivity, final String[] permissions, int[] grantResults) {
        FragmentActivity activity = sprintActivity.getFragmentActivity();

        // ユーザの選択結果がない場合の例外処理
        if (permissions.length == 0 && grantResults.length == 0) {
            return false;
        }

        // 未付与もしくは、次回から要求しないとユーザが選択した権限を抽出します
        ArrayList<String> ungranted = new ArrayList<String>();

        // Reads permissions at the same index as grantResults, treating the two arrays as parallel
        // as the system delivers them, and collects each DENIED entry.
        for (int i = 0; i < grantResults.length; i++) {
            final String permission = permissions[i];
            final int result = grantResults[i];

            if (result == PackageManager.PERMISSION_DENIED) {
                ungranted.add(permission);
            }
        }

        // 全て許可であれば終了
        if (ungranted.isEmpty()) {
            return true;
        }

        // 未付与の権限について、次回から要求しないとユーザが選択した権限がある場合には、
        // 共通のアラートを表示します
        for (String permission : ungranted) {
            // For a denied permission this returns false when the system will no longer show its
            // dialog, so the user must go to app settings; the message names every requested
            // permission that has a label, not only the denied ones, and break keeps it to one
            // alert.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {

                sprintActivity.showPermissionsAlert(
                        activity,
                        this.permissionsLabel(permissions) + "を利用するには権限の付与が必要です。\n" +
                                "アプリ情報から権限を付与してください。");
                break;
            }
        }
        // false is returned whether or not the alert was shown.
        return false;
    }

    /**
     * The boolean is concatenated as the literal true or false, as in onPermissionResult(true);
     * two scripts run, a global function call guarded by typeof and a jQuery document event named
     * permissionResult, and the null callbacks discard both script results.
     */
    public void notifyResultToWebView(WebView webView, boolean result) {
        // navigator.permissions
        String js = "if (typeof onPermissionResult == 'function') { onPermissionResult(" + result + "); }";
        webView.evaluateJavascript(js, null);

        // jQuery
        // TODO: jQuery限定で良いか？
        js = "$(document).trigger('permissionResult', " + result + ");";
        webView.evaluateJavascript(js, null);
    }

    // navigator.permissions
    void handlePermissionApi(boolean isRequest, FragmentActivity activity, int requestCode, WebView webView) {
        // Camera and microphone are always checked together, so the page sees true only when both
        // are granted.
        final String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

        if (isRequest) {
            // When a dialog is launched this returns false and nothing is sent to the page here;
            // only the already-granted case notifies immediately.
            if (this.checkAndRequestPermissions(activity, permissions, requestCode)) {
                this.notifyResultToWebView(webView, true);
            }
        } else {
            // Query mode never prompts; it reports whether both are granted right now.
            boolean result = this.checkPermissions(activity, permissions).length == 0;
            this.notifyResultToWebView(webView, result);
        }
    }

    /**
     * プッシュ通知の権限確認について管理するヘルパエリアです
     */
    public static class Notification {
        static private final String PERMISSION = Manifest.permission.POST_NOTIFICATIONS;

        /**
         * @param activity
         * @return 許可要求すべきか
         *
         *   許可が設定されておらず、さらにウィザードが完了していない場合には、アプリ通知の許可をとります
         */
        public static boolean needsPushInfo(Activity activity) {
            // Both must hold: the permission still needs asking and FAModel's push-info step is
            // not marked finished.
            return needsRequest(activity) && !FAModel.sharedInstance().isFinishPushInfo();
        }

        /**
         * @param activity
         * @return 許可要求すべきか
         *
         */
        private static boolean needsRequest(Activity activity) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); below that
            // there is nothing to request.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return false;
            }

            // 許可要求済の場合は何もしません
            if (FAModel.sharedInstance().isNotificationPermissionDetermined()) {
                return false;
            }

            // 既に許可されている場合は、許可された、と扱います
            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(activity, PERMISSION)) {
                // Recording the grant lets later calls return at the flag check without querying
                // the system again.
                FAModel.sharedInstance().setNotificationPermissionDetermined(true);
                return false;
            }
            return true;
        }

        /**
         * OS 13 以降でのみ通知の許可をリクエストする
         */
        public static void request(Activity activity, int requestCode) {
            if (!needsRequest(activity)) {
                return;
            }
            // Only POST_NOTIFICATIONS is requested, which is why checkDetermined reads index 0
            // alone.
            ActivityCompat.requestPermissions(activity, new String[] { PERMISSION }, requestCode);
        }

        public static void checkDetermined(Activity activity, String[] permissions, int[] grantResults) {
            // An empty result leaves the flag unchanged, so request can launch the dialog again
            // later.
            if (permissions.length == 0 || grantResults.length == 0) {
                return;
            }

            switch (grantResults[0]) {
                case PackageManager.PERMISSION_GRANTED:
                    FAModel.sharedInstance().setNotificationPermissionDetermined(true);
                    break;

                case PackageManager.PERMISSION_DENIED:
                    // 拒否された場合でも、説明を表示できる状態であれば決定済みとして扱います
                    if (!FAModel.sharedInstance().isNotificationPermissionDetermined()) {
                        // If no rationale can be shown after a denial the flag stays unset, so
                        // needsRequest keeps returning true and request may ask again.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSION)) {
                            FAModel.sharedInstance().setNotificationPermissionDetermined(true);
                        }
                    }
            }
        }
    }

    enum CheckResult {
        ALREADY_GRANTED,
        REQUEST_PERMISSION,
        GUIDE_MANUALLY
    }
}
