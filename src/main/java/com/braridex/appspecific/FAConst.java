/*
 * Holds app-wide constants: a provider authority, the preferences file name, an upload endpoint, a
 * local error page, several colours, and nested groups of integer literals for animations and
 * screens. The only values computed here are the colours, which Color.parseColor turns from hex
 * strings into packed ARGB ints when the class first loads. The nested classes only group values
 * under a shared prefix. FAModel reads PREFERENCES_NAME on every preference access, so changing it
 * points all stored state at a different file.
 */
package com.braridex.appspecific;

import android.graphics.Color;

public class FAConst {
    // for FileProvider
    public static final String FILE_PROVIDER_AUTHORITY = "com.braridex.android.provider";
    // SharedPreferences名
    public static final String PREFERENCES_NAME = "FASTASK";
    // 画像アップロード先
    public static final String IMAGE_UPLOAD_URL = "https://chat.service-a.example/spika/v1/file/upload";
    // WebViewのエラー時表示用
    public static final String URL_ERROR = "file:///android_asset/reload.html";
    // 現在選択中のボタン色
    public static final int CURRENT_BUTTON_COLOR = Color.parseColor("#4FA9F6");
    /**
     * Six-digit hex strings get an alpha of 0xFF, so both button colours are fully opaque.
     */
    public static final int OTHER_BUTTON_COLOR = Color.parseColor("#929292");
    // 選考ステータスの色
    public static final int SPRINT_ANSWERING_COLOR = Color.parseColor("#F6407F");
    public static final int SPRINT_SELECTING_COLOR = Color.parseColor("#0DA3FF");
    public static final int SPRINT_INTERVIEW_COLOR = Color.parseColor("#00A6FF");
    // アニメーション
    public static class Open {
        /**
         * The integers in these nested classes are hard-coded literals and are not final, so an
         * assignment anywhere changes the value for every later reader.
         */
        public static int ANIM_ENTER = 2130772006;
        public static int ANIM_EXIT = 2130771997;
    }
    public static class Close {
        public static int ANIM_ENTER = 2130771996;
        public static int ANIM_EXIT = 2130772009;
    }
    // 面接画面
    public static class Interview{
        public static int LAYOUT = 2131427360;
        public static int ID_CHATBOX = 2131230923;
        public static int ID_REST_TIME = 2131231074;
        public static int ID_MESSAGE_BOX = 2131230999;
        public static int ID_SUBMIT_BUTTON = 2131231141;
        public static int ID_WEBVIEW = 2131231216;
        public static int ID_CAMERA_BUTTON = 2131230833;
        public static int ID_IMAGE = 2131230955;
        // リンク表示
        public static class Link {
            public static int ID_TOOLBAR = 2131230926;
            public static int ID_CLOSE_BUTTON = 2131230850;
            public static int ID_BACK_BUTTON = 2131230814;
            public static int ID_FORWARD_BUTTON = 2131230919;
            public static int ID_RELOAD_BUTTON = 2131231193;
            public static int ID_WEBVIEW = 2131231217;
        }
    }
    // オーディション画面
    public static class Audition {
        public static int LAYOUT = 2131427364;
        public static int ID_TOOLBAR = 2131230928;
        public static int ID_REFUSE_BUTTON = 2131230831;
        public static int ID_IMAGE = 2131230806;
        /**
         * Holds the same value as Interview.ID_REST_TIME, so both groups resolve to one number.
         */
        public static int ID_REST_TIME = 2131231074;
        public static int ID_WEBVIEW = 2131231221;
    }
    // 画像確認画面
    public static class Image {
        public static int LAYOUT = 2131427359;
        public static int ID_CLOSE_BUTTON = 2131230826;
        public static int ID_WEBVIEW = 2131231215;
    }
    // スプリントステータス画像
    public static class StatusImage {
        public static int IC_RESULT = 2131165361;
        public static int IC_SELECTING = 2131165362;
    }
}
