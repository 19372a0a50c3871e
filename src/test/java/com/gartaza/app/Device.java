package com.gartaza.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/**
 * The device's part that Robolectric's Android lacks, for the start and the tests alike: a WebView
 * package, a ServiceWorkerController, an uptime, the system's chooser, and apps that take intents.
 */
public final class Device {

  private Device() {}

  /** A WebView's service worker controller, registered in robolectric.properties. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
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

  /**
   * Starts the app as the launcher does, or, for a link, as Android does for an app whose intent
   * filter takes it. Intents that no installed activity takes throw ActivityNotFoundException.
   */
  public static ActivityController<MainActivity> start(String link) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    ShadowSystemClock.advanceBy(Duration.ofHours(1));
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    install("android", new IntentFilter(Intent.ACTION_CHOOSER));
    Intent intent = link == null
        ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.gartaza.app")
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** Installs an app whose activity takes VIEW intents of a scheme, as a browser takes https. */
  public static void install(String pkg, String scheme) {
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_BROWSABLE);
    filter.addDataScheme(scheme);
    install(pkg, filter);
  }

  private static void install(String pkg, IntentFilter filter) {
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    ComponentName activity = new ComponentName(pkg, pkg + ".Main");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
  }

  public static WebView webView(MainActivity activity) {
    return activity.getBridge().getWebView();
  }
}
