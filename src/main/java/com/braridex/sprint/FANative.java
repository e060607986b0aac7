package com.braridex.sprint;

import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

/**
 * This class provides communication mechanism between native code and web content.
 * Web contents can send various types of requests to native via the method {@link #postMessage(String)}.
 * Currently following requests are available:<br>
 * <br>
 * <b>{@value SHOW_CLOSE_BUTTON}</b>/<b>{@value HIDE_CLOSE_BUTTON}</b>:
 *   By calling this message, the close button listener is asked to show/hide the close button.<br>
 * <br>
 * <b>{@value REQUEST_PERMISSION}</b>/<b>{@value CHECK_PERMISSION}</b>:
 *   These messages enable web content to check/request available permissions.
 */
public class FANative {

  /**
   * The callback interface notified when native code recognized a message asking to show or hide close
   * button has received.
   */
  public interface OnCloseButtonMessageListener {
    /**
     * Called when native code received a message asking to set visibility of the close button.
     * @param visible set {@code true} to show the button, or {@code false} to hide it.
     */
    void onCloseButtonMessage(boolean visible);
  }

  private static final String SHOW_CLOSE_BUTTON = "show_close_button";
  private static final String HIDE_CLOSE_BUTTON = "hide_close_button";
  private static final String REQUEST_PERMISSION = "request_permission";
  private static final String CHECK_PERMISSION = "check_permission";

  /**
   * Scripts reach this object under this name, e.g. FANative.postMessage('show_close_button').
   */
  public static final String JS_OBJECT_NAME = "FANative";

  FragmentActivity activity;
  WebView webView;
  Handler mainThreadHandler;
  final int requestCode;

  private OnCloseButtonMessageListener closeButtonMessageListener = null;
  public void setOnCloseButtonMessageListener(final OnCloseButtonMessageListener listener) {
    this.closeButtonMessageListener = listener;
  }

  public FANative(final FragmentActivity activity, final WebView webView, final Handler mainThreadHandler, final int requestCode) {
    this.activity = activity;
    this.webView = webView;
    this.mainThreadHandler = mainThreadHandler;
    this.requestCode = requestCode;
  }

  /**
   * Without this annotation the method is not exposed to page scripts on current WebView versions.
   * The WebView calls it on a background thread, not the UI thread.
   */
  @JavascriptInterface
  public void postMessage(final String param) {
    // Work is moved to the main thread because the listener and the permission manager act on
    // views and the activity.
    mainThreadHandler.post(new Runnable() {
      @Override
      public void run() {
        // Only exact, case-sensitive matches act. Any other message is ignored.
        switch (param) {
          case SHOW_CLOSE_BUTTON:
          case HIDE_CLOSE_BUTTON:
            // The listener is read when the Runnable runs, not when the message arrives. A
            // listener set in between is used, and without one the message is ignored.
            if (closeButtonMessageListener != null) {
              final boolean visibility = param.equals(SHOW_CLOSE_BUTTON);
              closeButtonMessageListener.onCloseButtonMessage(visibility);
            }
            break;
          case REQUEST_PERMISSION:
          case CHECK_PERMISSION:
            // true asks for the permission, false only checks it. The result is delivered through
            // the same webView and requestCode.
            FAPermissionManager.getInstance().handlePermissionApi(param.equals(REQUEST_PERMISSION),
                activity, requestCode, webView);
            break;
        }
      }
    });
  }

}
