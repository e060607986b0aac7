/*
 * Prepares a WebView for a video interview: it installs a chrome client that answers the page's
 * camera and microphone permission requests and lets media play without a user gesture. A request
 * is granted only for the page's own origin, and only for the capture resources it asked for.
 */
package com.braridex.sprint;

import android.net.Uri;
import android.os.Build;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

public class SprintVideoSupport {

    /**
     * Replaces any chrome client already set on the WebView.
     */
    public static void setupWebViewForVideoInterview(@NonNull WebView webview) {
        webview.setWebChromeClient(new MediaGrantingWebChromeClient(webview));

        WebSettings settings = webview.getSettings();
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    static class MediaGrantingWebChromeClient extends WebChromeClient {
        /**
         * Kept so the current page URL can be read when a request arrives.
         */
        private final WebView webview;

        MediaGrantingWebChromeClient(WebView webview) {
            this.webview = webview;
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            Uri origin = request.getOrigin();
            // only the interview page's own origin may capture; embedded or other frames are denied
            Uri page = Uri.parse(String.valueOf(webview.getUrl()));
            // Scheme and authority must both match; the port is part of the authority, so the same
            // host on another port is denied.
            if (!(origin.getScheme() + "://" + origin.getAuthority()).equals(page.getScheme() + "://" + page.getAuthority())) {
                request.deny();
                return;
            }

            String[] requestedResources = request.getResources();
            String[] allowedResources = new String[] {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE,
            };
            List<String> selectedResources = new ArrayList<>();
            // Keeps the requested resources that are video or audio capture, in request order;
            // anything else is dropped, and an empty list is still passed to grant.
            for (String r : requestedResources) {
                for (int i = 0; i < allowedResources.length; ++i) {
                    if (r.equals(allowedResources[i])) {
                        selectedResources.add(r);
                        break;
                    }
                }
            }

            // allow only the resources which are originally requested
            request.grant(selectedResources.toArray(new String[selectedResources.size()]));
        }
    }

}
