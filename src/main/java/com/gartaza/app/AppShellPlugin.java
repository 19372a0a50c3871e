/*
 * A Capacitor plugin that, when loaded, tries to register a bundled script to run at document
 * start on the site's two https origins. If that cannot be done, it turns on screenshot protection
 * for the whole window instead. It also routes navigations: site pages stay in the WebView, while
 * listed hosts and non-web schemes go to other apps through ACTION_VIEW, and intent: URIs are
 * parsed and started with a browser fallback. The documentStartSupported flag is set once in load
 * and read by setSecure and getInfo, so page requests cannot clear protection in fallback mode.
 * Back presses step through WebView history before a timed double press sends the task to the
 * background.
 */
package com.gartaza.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Bridges the website to the native shell.
 */
@CapacitorPlugin(name = "AppShell")
public class AppShellPlugin extends Plugin {

  private static final String TAG = "AppShell";

  /**
   * Hosts that are handed to an external app, expressed as a suffix match:
   * each entry matches that host and any of its subdomains.
   *
   *   "instagram.com" matches "instagram.com", "www.instagram.com",
   *   "m.instagram.com"
   *
   * Links to these hosts are handed to the OS so the user lands on the real
   * Instagram app instead of instagram.com in our WebView.
   */
  private static final String[] EXTERNAL_HOST_SUFFIXES = {
      "instagram.com",
      "t.me", "telegram.me", "telegram.org",
      "wa.me", "whatsapp.com",
      "ble.ir", "eitaa.com", "rubika.ir", "splus.ir", "igap.net",
      "aparat.com",
      "youtube.com", "youtu.be",
      "linkedin.com",
      "twitter.com", "x.com",
      "facebook.com",
      "cafebazaar.ir", "myket.ir", "play.google.com", "apps.apple.com",
      "sibche.com", "sibapp.com",
      "maps.google.com", "goo.gl",
      // maps and trust badges
      "neshan.org", "balad.ir",
      "enamad.ir", "trustseal.enamad.ir"
  };

  /** Path hints for downloads we refuse to save. */
  private static final String[] VIDEO_HINTS = {
      ".mp4", ".m4v", ".mov", ".mkv", ".webm",
      ".m3u8", ".ts", ".avi", ".3gp", ".flv"
  };

  /**
   * True only after the script was read and registered without error; load resets it to false on
   * any failure, and setSecure reads it to decide whether FLAG_SECURE may be cleared.
   */
  private boolean documentStartSupported = false;
  /**
   * Elapsed-realtime milliseconds of the last back press that only showed the exit hint; it starts
   * at 0, so the first press at the history root shows the hint rather than exiting.
   */
  private long lastBackAt = 0;

  /**
   * Accepts only https URIs whose lower-cased host is the site's bare or www host; a null URI,
   * another scheme (even http to the same host) or a missing host returns false.
   */
  private static boolean isOwnLink(Uri u) {
    if (u == null || !"https".equalsIgnoreCase(u.getScheme()) || u.getHost() == null) return false;
    String h = u.getHost().toLowerCase(Locale.ROOT);
    return h.equals("learnhub.example") || h.equals("www.learnhub.example");
  }

  @Override
  public void load() {
    super.load();
    WebView webView = getBridge().getWebView();

    // Any later failure, either a missing script asset or an exception from registration, flips
    // this flag back so the fallback below runs.
    documentStartSupported = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
    if (documentStartSupported) {
      String script = loadShellScript();
      if (script != null) {
        // The origin set limits injection to the two https site origins; pages from any other
        // origin run without the script.
        Set<String> origins = new HashSet<>();
        origins.add("https://learnhub.example");
        origins.add("https://www.learnhub.example");
        try {
          WebViewCompat.addDocumentStartJavaScript(webView, script, origins);
        } catch (Exception e) {
          // Injection failed — fall back to ordinary FLAG_SECURE.
          Logger.error(TAG, "addDocumentStartJavaScript failed", e);
          documentStartSupported = false;
        }
      } else {
        documentStartSupported = false;
      }
    }

    if (!documentStartSupported) {
      // Without the shell script, keep FLAG_SECURE on everywhere.
      Logger.warn(TAG, "DOCUMENT_START_SCRIPT unsupported — FLAG_SECURE stays on for the whole app");
      applySecure(true);
    }

    // Refuse video downloads, keep everything else native-passthrough.
    webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
      // Video is judged by MIME type or URL path suffix (see isVideo); such downloads only show a
      // short toast and nothing is fetched.
      if (isVideo(url, mimeType)) {
        Toast.makeText(getContext(), "ذخیره‌ی ویدئو در اپ ممکن نیست", Toast.LENGTH_SHORT).show();
        return;
      }
      // Other downloads are handed to another app with ACTION_VIEW; if no app can take the URL,
      // openExternalUri only logs it.
      openExternalUri(Uri.parse(url));
    });

    // Back: navigate inside the WebView; only then double-tap to leave.
    getActivity().getOnBackPressedDispatcher().addCallback(
        getActivity(),
        new OnBackPressedCallback(true) {
          @Override
          public void handleOnBackPressed() {
            // The WebView is fetched from the bridge on every press rather than captured once in
            // load.
            WebView current = getBridge().getWebView();
            if (current.canGoBack()) {
              current.goBack();
              return;
            }
            // Elapsed realtime is unaffected by wall-clock changes. Example: hint shown at 10000,
            // next press at 11500 gives 1500 < 2000 and the task moves to the back; a press at
            // 12500 instead resets lastBackAt and shows the hint again.
            long now = SystemClock.elapsedRealtime();
            if (now - lastBackAt < 2000) {
              getActivity().moveTaskToBack(true);
            } else {
              lastBackAt = now;
              Toast.makeText(getContext(), "برای خروج دوباره بزن", Toast.LENGTH_SHORT).show();
            }
          }
        });

    // Cold start by deep link to the site
    Uri launch = getActivity().getIntent() == null ? null : getActivity().getIntent().getData();
    // The load is posted to the WebView's message queue so it runs after the rest of this setup
    // has finished.
    if (isOwnLink(launch)) {
      webView.post(() -> webView.loadUrl(launch.toString()));
    }
  }

  // --- lifecycle -----------------------------------------------------------

  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    Uri data = intent == null ? null : intent.getData();
    // Links arriving while the app is already running load in the existing WebView; anything
    // rejected by isOwnLink is ignored here.
    if (isOwnLink(data)) {
      getBridge().getWebView().loadUrl(data.toString());
    }
  }

  // --- the injected document-start shell -----------------------------------

  private String loadShellScript() {
    // Reads line by line and rejoins with a newline, so any line ending becomes a single newline
    // and the text always ends with one. Any failure, including a missing asset, logs and returns
    // null, which load treats as no support.
    try (InputStream is = getContext().getAssets().open("public/appshell.js")) {
      BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = r.readLine()) != null) {
        sb.append(line).append('\n');
      }
      return sb.toString()
          .replace("__APP_VERSION__", versionName())
          .replace("__PLATFORM__", "android");
    } catch (Exception e) {
      Logger.error(TAG, "appshell.js missing", e);
      return null;
    }
  }

  private String versionName() {
    try {
      PackageInfo pi = getContext().getPackageManager()
          .getPackageInfo(getContext().getPackageName(), 0);
      // A null versionName or a failed lookup both yield "0", so the placeholder replacement
      // always gets a non-null string.
      return pi.versionName == null ? "0" : pi.versionName;
    } catch (Exception e) {
      return "0";
    }
  }

  private long versionCode() {
    try {
      PackageInfo pi = getContext().getPackageManager()
          .getPackageInfo(getContext().getPackageName(), 0);
      // API 28 and later read the long version code, earlier releases the int field; a failed
      // lookup gives 0.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
    } catch (Exception e) {
      return 0;
    }
  }

  // --- URL policy -----------------------------------------------------------

  private static boolean isVideo(String url, String mimeType) {
    if (mimeType != null && (mimeType.startsWith("video/") || mimeType.contains("mpegurl"))) {
      return true;
    }
    // Otherwise only the URL path is checked, so a.mp4?x=1 matches but /get?f=a.mp4 does not; a
    // null URL gives an empty path and returns false.
    String path = url == null ? "" : Uri.parse(url).getPath();
    if (path == null) return false;
    String p = path.toLowerCase(Locale.ROOT);
    for (String hint : VIDEO_HINTS) {
      if (p.endsWith(hint)) return true;
    }
    return false;
  }

  private static boolean isExternalHost(String host) {
    if (host == null) return false;
    String h = host.toLowerCase(Locale.ROOT);
    for (String s : EXTERNAL_HOST_SUFFIXES) {
      // A match needs equality or a dot before the suffix, so m.x.com matches x.com but ax.com
      // does not.
      if (h.equals(s) || h.endsWith("." + s)) return true;
    }
    return false;
  }

  /**
   * Keeps web pages (other than the external hosts) in the WebView; hands
   * sibling apps/intents and other schemes to the OS.
   */
  @Override
  public Boolean shouldOverrideLoad(Uri url) {
    // A null scheme becomes the empty string, which skips the switch and the http check, so a
    // scheme-less URI ends up in openExternalUri.
    String scheme = url.getScheme() == null ? "" : url.getScheme().toLowerCase(Locale.ROOT);
    switch (scheme) {
      case "intent":
        openIntentUri(url.toString());
        return true;
      case "javascript":
      case "data":
      case "blob":
      case "about":
        return null; // let Capacitor handle the in-page ones
    }
    // Returning false keeps the page in this WebView; returning true tells Capacitor the plugin
    // has handled the navigation itself.
    if ("http".equals(scheme) || "https".equals(scheme)) {
      if (isExternalHost(url.getHost())) {
        openExternalUri(url);
        return true;
      }
      return false;
    }
    // whatsapp:, tg:, mailto:, tel:, sms:, geo:, instagram:, …
    openExternalUri(url);
    return true;
  }

  private void openExternalUri(Uri uri) {
    try {
      Intent i = new Intent(Intent.ACTION_VIEW, uri);
      // NEW_TASK lets the start work from a context that may not be an activity.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
    } catch (ActivityNotFoundException e) {
      Logger.warn(TAG, "No app for " + uri);
    }
  }

  private void openIntentUri(String url) {
    try {
      // The parsed intent is narrowed: BROWSABLE is added and the explicit component and selector
      // are cleared, so it resolves only by action and data to activities that accept browsable
      // links.
      Intent i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
      i.addCategory(Intent.CATEGORY_BROWSABLE);
      i.setComponent(null);
      i.setSelector(null);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        getContext().startActivity(i);
      } catch (ActivityNotFoundException e) {
        // When nothing handles the intent, a browser_fallback_url extra, if present, is opened
        // with ACTION_VIEW; parse errors reach the outer catch and are only logged.
        String fallback = i.getStringExtra("browser_fallback_url");
        if (fallback != null) {
          openExternalUri(Uri.parse(fallback));
        }
      }
    } catch (Exception e) {
      Logger.warn(TAG, "Bad intent uri " + url);
    }
  }

  // --- screenshot protection -----------------------------------------------

  private void applySecure(boolean on) {
    // Window flags must change on the UI thread, so the change is posted there and may take effect
    // after the caller has returned.
    getActivity().runOnUiThread(() -> {
      if (on) {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      } else {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
      }
    });
  }

  // --- JS-callable API -----------------------------------------------------

  @PluginMethod
  public void setSecure(PluginCall call) {
    // A missing on value defaults to true, so only an explicit false asks for the flag to be
    // cleared.
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", true));
    // If we had to fall back to global FLAG_SECURE, per-page opt-outs must not weaken it.
    applySecure(on || !documentStartSupported);
    call.resolve();
  }

  @PluginMethod
  public void openExternal(PluginCall call) {
    String url = call.getString("url");
    if (url == null || url.isEmpty()) {
      call.reject("url is required");
      return;
    }
    Uri uri = Uri.parse(url);
    // intent: URIs take the narrowed path; everything else, including site links, goes straight to
    // ACTION_VIEW, so this method never loads a page into the WebView.
    if ("intent".equalsIgnoreCase(uri.getScheme())) {
      openIntentUri(url);
    } else {
      openExternalUri(uri);
    }
    // Resolves even when no app could open the URI, because both helpers only log that failure.
    call.resolve();
  }

  @PluginMethod
  public void share(PluginCall call) {
    String title = call.getString("title", "");
    String text = call.getString("text", "");
    String url = call.getString("url", "");
    StringBuilder body = new StringBuilder();
    if (text != null && !text.isEmpty()) body.append(text);
    if (url != null && !url.isEmpty()) {
      if (body.length() > 0) body.append('\n');
      body.append(url);
    }

    Intent send = new Intent(Intent.ACTION_SEND);
    send.setType("text/plain");
    // The title is used as both the subject extra and the chooser title; an empty title leaves out
    // the subject and uses a fixed chooser label.
    if (title != null && !title.isEmpty()) {
      send.putExtra(Intent.EXTRA_SUBJECT, title);
    }
    send.putExtra(Intent.EXTRA_TEXT, body.toString());
    Intent chooser = Intent.createChooser(send,
        title == null || title.isEmpty() ? "اشتراک‌گذاری" : title);
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      getContext().startActivity(chooser);
      call.resolve();
    } catch (ActivityNotFoundException e) {
      call.reject("no share target");
    }
  }

  @PluginMethod
  public void getInfo(PluginCall call) {
    JSObject o = new JSObject();
    o.put("platform", "android");
    o.put("version", versionName());
    o.put("build", versionCode());
    o.put("osVersion", Build.VERSION.RELEASE);
    o.put("documentStartScript", documentStartSupported);
    // Reports the window flag as it is now, which can still lag a just-made setSecure call because
    // applySecure posts its change to the UI thread.
    o.put("secure", (getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    call.resolve(o);
  }
}
