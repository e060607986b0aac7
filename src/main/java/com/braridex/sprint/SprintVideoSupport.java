package com.braridex.sprint;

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

    public static void setupWebViewForVideoInterview(@NonNull WebView webview) {
        webview.setWebChromeClient(new MediaGrantingWebChromeClient());

        WebSettings settings = webview.getSettings();
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    static class MediaGrantingWebChromeClient extends WebChromeClient {

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            String origin = request.getOrigin().toString();

            String[] requestedResources = request.getResources();
            String[] allowedResources = new String[] {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE,
            };
            List<String> selectedResources = new ArrayList<>();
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
