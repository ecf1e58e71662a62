/*
 * Runs a one-off fetch inside an invisible 1x1 WebView attached to the activity's decor view,
 * passing the response text back through a JavaScript bridge. Whichever comes first of the reply,
 * the timeout or a setup failure decides the result. finish then detaches and destroys the WebView
 * and hands that result to the consumer only once.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Fetches a URL as text through a hidden WebView. The consumer receives the body,
 * an empty string when the fetch fails, or null on timeout or error.
 */
public final class WeatherTransport {
  public static void request(Activity activity, String url, Consumer<String> done) {
    if (activity.isDestroyed() || activity.isFinishing()) { done.accept(null); return; }
    Handler handler = new Handler(Looper.getMainLooper());
    WebView[] holder = new WebView[1];
    boolean[] complete = new boolean[1];
    Consumer<String> finish = (text) -> {
      // The flag turns later arrivals into no-ops, and clearing the handler cancels the pending
      // timeout.
      if (complete[0]) return;
      complete[0] = true;
      handler.removeCallbacksAndMessages(null);
      // holder is still null if the WebView constructor threw.
      if (holder[0] != null) {
        holder[0].stopLoading();
        holder[0].removeJavascriptInterface("WeatherReply");
        if (holder[0].getParent() instanceof ViewGroup) ((ViewGroup) holder[0].getParent()).removeView(holder[0]);
        holder[0].destroy();
      }
      done.accept(text);
    };
    try {
      WebView webView = new WebView(activity);
      holder[0] = webView;
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setAllowFileAccess(false);
      webView.getSettings().setAllowContentAccess(false);
      webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
      webView.setAlpha(0f);
      webView.addJavascriptInterface(new Object() {
        @JavascriptInterface public void complete(String value) {
          // Bridge methods are called off the main thread, so the reply is posted to the handler;
          // bodies of 32768 characters or more are reported as null.
          handler.post(() -> finish.accept(value == null || value.length() >= 32768 ? null : value));
        }
      }, "WeatherReply");
      ((ViewGroup) activity.getWindow().getDecorView()).addView(webView, new ViewGroup.LayoutParams(1, 1));
      String script = "<script>fetch(" + JSONObject.quote(url) + ").then(function(r){if(!r.ok)throw Error();return r.text()}).then(function(t){WeatherReply.complete(t)},function(){WeatherReply.complete('')})</script>";
      webView.loadDataWithBaseURL("https://mycar.invalid/", script, "text/html", "UTF-8", null);
      // The 12 second timeout is armed only after loading starts and reports null.
      handler.postDelayed(() -> finish.accept(null), 12000);
    } catch (Exception error) { finish.accept(null); }
  }
}
