/*
 * Robolectric tests that drive MainActivity through Device the way a user, the page or other apps
 * would. Each test starts the app, sends events and asserts on the WebView URL, the FLAG_SECURE
 * bit, the intents started, the toasts and the cookie flushes. started() consumes the queue of
 * started activities, so each call returns the next one and null when none remain. Robolectric
 * resets the application per test, but Device.ShadowCookieStore.flushes is static and must be
 * compared against a value read first.
 */
package com.gartaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.DownloadListener;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * The site root the launcher start loads; its www host is also treated as the site.
   */
  private static final String ROOT = "https://learnhub.example";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  /**
   * The settle runs work queued while the activity was created, such as the first page load.
   */
  private void start(String link) {
    controller = Device.start(link);
    activity = controller.get();
    Device.settle();
  }

  private boolean secure() {
    return Device.secure(activity);
  }

  private String url() {
    return Device.webView(activity).getUrl();
  }

  private static Intent started() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /**
   * Without the static mocks used below, document-start scripts count as unsupported, so the
   * window falls back to FLAG_SECURE from the start.
   */
  @Test
  public void launcherStartsTheSiteWithThePluginAndTheSecureFallback() {
    start(null);
    assertNotNull(activity.getBridge().getPlugin("AppShell"));
    assertEquals(ROOT, url());
    assertTrue(secure());
  }

  @Test
  public void shellScriptIsRegisteredForTheSiteWherePagesSetSecureElseTheWindowIsSecure() {
    // Both static mocks are scoped to the try block. Inside it the feature reports as supported,
    // and addDocumentStartJavaScript is recorded rather than run.
    try (MockedStatic<WebViewFeature> feature = mockStatic(WebViewFeature.class);
        MockedStatic<WebViewCompat> compat = mockStatic(WebViewCompat.class)) {
      feature.when(() -> WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)).thenReturn(true);
      ArgumentCaptor<String> script = ArgumentCaptor.forClass(String.class);
      start(null);
      // The script must be registered for exactly these two origins, the root and its www host.
      compat.verify(() -> WebViewCompat.addDocumentStartJavaScript(any(), script.capture(),
          eq(Set.of(ROOT, "https://www.learnhub.example"))));
      assertTrue(script.getValue().contains("\"android\"") && script.getValue().contains("\"1.0.0\""));
      assertFalse(script.getValue().contains("__"));
      // Once the script is registered, the window stays unsecured until a page asks. A setSecure
      // call with no "on" turns the flag on, and "on" false turns it off again.
      assertFalse(secure());
      Device.call(activity, "setSecure", "{}");
      assertTrue(secure());
      Device.call(activity, "setSecure", "{'on':false}");
      assertFalse(secure());
      // A second start whose registration throws must fall back to the secure window.
      compat.when(() -> WebViewCompat.addDocumentStartJavaScript(any(), any(), any())).thenThrow(IllegalArgumentException.class);
      start(null);
      assertTrue(secure());
    }
  }

  @Test
  public void linksStayOnTheSiteAndGoToTheOsForExternalHostsAndOtherSchemes() {
    // Handlers are installed for https and tel because checkActivities makes a start without a
    // handler throw ActivityNotFoundException.
    start(null);
    Device.install("com.android.chrome", "https");
    Device.install("com.android.dialer", "tel");
    Device.navigate(activity, ROOT + "/courses");
    assertEquals(ROOT + "/courses", url());
    // Each of these is started as an intent carrying the same data string, and no load happens in
    // the WebView.
    for (String link : new String[] {"https://x.com/a", "https://m.instagram.com/a", "tel:123"}) {
      Device.navigate(activity, link);
      assertEquals(link, started().getDataString());
    }
    // A host that only ends in the same letters as an external host is loaded in place, and
    // nothing is started.
    Device.navigate(activity, "https://notx.com/a");
    assertEquals("https://notx.com/a", url());
    assertNull(started());
    AppShellPlugin plugin = (AppShellPlugin) activity.getBridge().getPlugin("AppShell").getInstance();
    // For these schemes shouldOverrideLoad returns null.
    for (String link : new String[] {"javascript:void(0)", "data:text/plain,a", "blob:" + ROOT + "/1", "about:blank"}) {
      assertNull(plugin.shouldOverrideLoad(Uri.parse(link)));
    }
  }

  @Test
  public void intentLinksOpenABrowsableAppOrTheirFallback() {
    start(null);
    Device.install("com.z", "zxing");
    Device.navigate(activity, "intent://scan/#Intent;scheme=zxing;component=com.z/.Hidden;end");
    Intent intent = started();
    assertEquals("zxing://scan/", intent.getDataString());
    assertNull(intent.getComponent());
    assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    Device.install("com.android.chrome", "https");
    Device.navigate(activity, "intent://scan/#Intent;scheme=none;S.browser_fallback_url=https%3A%2F%2Fz.example%2F;end");
    assertEquals("https://z.example/", started().getDataString());
    // An intent URI without ";end" starts nothing and leaves the page at ROOT.
    Device.navigate(activity, "intent://scan/#Intent;scheme=zxing;S.a");
    assertNull(started());
    assertEquals(ROOT, url());
  }

  @Test
  public void videoDownloadsAreRefusedAndOthersGoToTheOs() {
    start(null);
    Device.install("com.android.chrome", "https");
    DownloadListener downloads = shadowOf(Device.webView(activity)).getDownloadListener();
    // The three cases are a video MIME type, a playlist MIME type, and an upper-case .MP4 path
    // with a query and an empty MIME. Each is refused with a toast.
    String[][] videos = {{"/a", "video/mp4"}, {"/a", "application/vnd.apple.mpegurl"}, {"/a.MP4?x=1", ""}};
    for (String[] video : videos) {
      downloads.onDownloadStart("https://cdn.example" + video[0], "", "", video[1], 0);
    }
    assertEquals(3, ShadowToast.shownToastCount());
    assertNull(started());
    // Here ".mp4" appears only in the query and the MIME type is generic, so the URL goes to the
    // OS.
    downloads.onDownloadStart("https://cdn.example/get?f=a.mp4", "", "", "application/octet-stream", 0);
    assertEquals("https://cdn.example/get?f=a.mp4", started().getDataString());
  }

  @Test
  public void backGoesBackThenLeavesOnASecondPressWithinTwoSeconds() {
    start(null);
    Device.navigate(activity, ROOT + "/courses");
    // The first press goes back in the history to ROOT. The second, at ROOT, shows a toast. After
    // 2001 ms the window has passed, so the third press shows another toast instead of leaving,
    // and only the fourth, inside the window, moves the task back.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(ROOT, url());
    activity.getOnBackPressedDispatcher().onBackPressed();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(2, ShadowToast.shownToastCount());
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  @Test
  public void ownHttpsLinksOpenTheSiteOnAColdStartAndWhileRunning() {
    // A cold start on the www host keeps that URL, and a running open of a ROOT link loads it.
    start("https://www.learnhub.example/deep");
    assertEquals("https://www.learnhub.example/deep", url());
    Device.open(controller, ROOT + "/next");
    assertEquals(ROOT + "/next", url());
    // These are plain http, a foreign host, and a malformed https link. They are ignored while the
    // app runs and send a cold start to ROOT.
    String[] ignored = {"http://learnhub.example/a", "https://other.example/a", "https:/a"};
    for (String link : ignored) {
      Device.open(controller, link);
      assertEquals(ROOT + "/next", url());
    }
    for (String link : ignored) {
      start(link);
      assertEquals(ROOT, url());
    }
  }

  @Test
  public void pagesGetInfoAndCannotLiftTheSecureFallback() {
    start(null);
    // The answer must contain exactly this payload; documentStartScript is false and secure is
    // true under Robolectric's default features.
    assertTrue(Device.call(activity, "getInfo", "{}").contains("\"data\":{\"platform\":\"android\",\"version\":\"1.0.0\","
        + "\"build\":1,\"osVersion\":\"15\",\"documentStartScript\":false,\"secure\":true}"));
    // While the fallback is active, a page asking for "on" false leaves the window secure.
    Device.call(activity, "setSecure", "{'on':false}");
    assertTrue(secure());
  }

  @Test
  public void pagesOpenExternalLinks() {
    start(null);
    // An empty url and a missing url both answer with the same error.
    assertTrue(Device.call(activity, "openExternal", "{'url':''}").contains("\"url is required\""));
    assertTrue(Device.call(activity, "openExternal", "{}").contains("\"url is required\""));
    Device.install("com.z", "zxing");
    // As with a navigation, the component named in the intent URI is stripped before the intent
    // starts.
    Device.call(activity, "openExternal", "{'url':'intent://scan/#Intent;scheme=zxing;component=com.z/.Hidden;end'}");
    assertNull(started().getComponent());
  }

  @Test
  public void pagesShareThroughTheChooser() {
    start(null);
    // The text and url are joined with a newline, and the title becomes both the subject and the
    // chooser title.
    Device.call(activity, "share", "{'title':'T','text':'hi','url':'" + ROOT + "/c'}");
    Intent chooser = started();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("hi\n" + ROOT + "/c", send.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("T", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
    // With only a url, the text is the url, there is no subject, and the chooser takes the default
    // title string.
    Device.call(activity, "share", "{'url':'" + ROOT + "'}");
    chooser = started();
    send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(ROOT, send.getStringExtra(Intent.EXTRA_TEXT));
    assertFalse(send.hasExtra(Intent.EXTRA_SUBJECT));
    assertEquals("اشتراک‌گذاری", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
    // Once the chooser filter is removed, the chooser no longer resolves and the call answers with
    // an error.
    shadowOf(activity.getPackageManager()).clearIntentFilterForActivity(new ComponentName("android", "android.Main"));
    assertTrue(Device.call(activity, "share", "{'text':'hi'}").contains("\"no share target\""));
  }

  @Test
  public void pausingFlushesTheCookies() {
    start(null);
    // The counter is read first because the static count carries over from earlier tests; a single
    // pause must add exactly one flush.
    int flushes = Device.ShadowCookieStore.flushes;
    controller.pause();
    assertEquals(flushes + 1, Device.ShadowCookieStore.flushes);
  }
}
