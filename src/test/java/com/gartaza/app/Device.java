/*
 * Robolectric shadows and helpers that stand in for the device the app runs on: a service worker
 * controller that does nothing, a WebView that records its loads in the back history, and a cookie
 * store that counts flushes. start prepares the environment and builds MainActivity, and must run
 * before any other helper, since they all read the activity or controller it returns. The event
 * helpers (open, navigate, call) each end with settle, which drains Capacitor's plugin thread and
 * then the main looper. Only after that do the WebView URL, the window flags and the started
 * intents show the effect of the event.
 */
package com.gartaza.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Map;

/** The device's part that Robolectric's Android lacks, for the start and the tests alike. */
public final class Device {

  private Device() {}

  /** A WebView's service worker controller (robolectric.properties registers these shadows). */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    /**
     * Each call returns a new anonymous controller whose settings getter returns null and which
     * ignores any client it is given.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** A WebView whose loads enter its back history; loading the page it shows replaces that entry. */
  @Implements(WebView.class)
  public static class ShadowHistoryWebView extends ShadowWebView {
    /**
     * samePage is computed before super.loadUrl because the super call changes getUrl to the new
     * URL. At ROOT, loadUrl(ROOT) adds no entry, while loadUrl(ROOT + "/courses") pushes one, and
     * a back press can then return from it.
     */
    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
      boolean samePage = url.equals(getUrl());
      super.loadUrl(url, headers);
      if (!samePage) pushEntryToHistory(url);
    }
  }

  /** A WebView's cookie store, which counts its flushes to disk. */
  @Implements(CookieManager.class)
  public static class ShadowCookieStore {
    /**
     * A static counter that is never reset, so it carries across tests in the same process;
     * callers compare against a value read before the action.
     */
    public static int flushes;
    /**
     * One store is shared by every getInstance call, so a flush from any caller is counted.
     */
    private static final CookieManager STORE = new RoboCookieManager() {
      @Override
      public void flush() {
        flushes++;
      }
    };

    @Implementation
    protected static CookieManager getInstance() {
      return STORE;
    }
  }

  /**
   * Starts the app as the launcher does, or with a VIEW intent for a link, on a device that has been
   * up for an hour and where an intent that no installed activity takes throws ActivityNotFoundException.
   */
  public static ActivityController<MainActivity> start(String link) {
    // Gives code that asks for the current WebView package a package with a name and a version to
    // read.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // SystemClock readings then start an hour after boot instead of near zero.
    ShadowSystemClock.advanceBy(Duration.ofHours(1));
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // The "android" package takes ACTION_CHOOSER so that share's chooser resolves; without this,
    // the checkActivities setting above would make it throw.
    install("android", new IntentFilter(Intent.ACTION_CHOOSER));
    // A null link uses the app's launcher intent; any other link becomes a VIEW intent with the
    // parsed URI.
    Intent intent = link == null
        ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.gartaza.app")
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** Installs an app whose activity takes VIEW intents of a scheme, as a browser takes https. */
  public static void install(String pkg, String scheme) {
    // For example, install("com.z", "zxing") registers com.z/com.z.Main for VIEW with the
    // BROWSABLE category and the scheme zxing.
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_BROWSABLE);
    filter.addDataScheme(scheme);
    install(pkg, filter);
  }

  private static void install(String pkg, IntentFilter filter) {
    // startActivity resolves implicit intents only to filters that include CATEGORY_DEFAULT.
    // Repeated installs for one package add filters to the same component.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    ComponentName activity = new ComponentName(pkg, pkg + ".Main");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
  }

  /**
   * True when the FLAG_SECURE bit is set in the window's current layout attributes.
   */
  public static boolean secure(MainActivity activity) {
    return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
  }

  /** Another app opens a link in the running single-task activity. */
  public static void open(ActivityController<MainActivity> controller, String link) {
    // newIntent delivers the intent to the running activity's onNewIntent instead of creating a
    // new activity.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    settle();
  }

  public static WebView webView(MainActivity activity) {
    return activity.getBridge().getWebView();
  }

  /** The page navigates to url: Capacitor's WebView client decides, and the WebView loads what it keeps. */
  public static void navigate(MainActivity activity, String url) {
    WebView webView = webView(activity);
    // A true answer means the client handled the URL itself, for example by starting an intent, so
    // nothing loads. Otherwise the load goes through ShadowHistoryWebView and enters the history.
    if (!webView.getWebViewClient().shouldOverrideUrlLoading(webView, url)) webView.loadUrl(url);
    settle();
  }

  /** The page calls Capacitor.Plugins.AppShell[method](options) as native-bridge.js posts it; returns the bridge's answer. */
  public static String call(MainActivity activity, String method, String options) {
    ((MessageHandler) shadowOf(webView(activity)).getJavascriptInterface("androidBridge")).postMessage(
        "{\"callbackId\":\"1\",\"pluginId\":\"AppShell\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    // The plugin runs on Capacitor's plugin thread and posts its answer back to the main thread,
    // so both must be drained before the answer exists.
    settle();
    // Returns the last JavaScript the bridge evaluated, which holds the callback's result for
    // callbackId 1. If the call evaluated nothing, an earlier script is returned.
    return shadowOf(webView(activity)).getLastEvaluatedJavascript();
  }

  /** Runs what the app's threads have queued: Capacitor's plugin thread, then the main thread. */
  public static void settle() {
    // Background loopers run first because their results post to the main looper, which runs last
    // so that those posts run in the same pass.
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
