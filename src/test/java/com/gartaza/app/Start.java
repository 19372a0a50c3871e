/*
 * Runs the app interactively inside Robolectric: main runs this class through JUnit only to get
 * the sandbox, and run() reads events from standard input until the input ends. Each line is split
 * into an event word and up to two arguments, dispatched to Device or the controller, settled, and
 * then reported. report prints the URL and FLAG_SECURE, drains and prints the started intents, and
 * prints toasts and cookie flushes only when their counts grew since the last report.
 */
package com.gartaza.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The start (README.md): JUnit only gives it Robolectric's sandbox; it is no test. */
@RunWith(RobolectricTestRunner.class)
public class Start {

  /**
   * Printed at startup and used as the message when an event word is unknown.
   */
  private static final String EVENTS = "events: link URL, download URL MIME, back, wait SECONDS,"
      + " open URL, call METHOD JSON, pause, app SCHEME PACKAGE";

  public static void main(String[] args) {
    // The link goes through a system property because JUnit creates the test instance itself.
    if (args.length > 0) System.setProperty("start.link", args[0]);
    System.setProperty("robolectric.usePreinstrumentedJars", "false");
    Result result = new JUnitCore().run(Start.class);
    result.getFailures().forEach(f -> System.out.println(f.getTrace()));
    // Robolectric's looper threads outlive the run.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    // A null property gives the launcher start.
    ActivityController<MainActivity> controller = Device.start(System.getProperty("start.link"));
    MainActivity activity = controller.get();
    WebView webView = Device.webView(activity);
    System.out.println(EVENTS);
    report(activity, null);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      // The split stops at three parts so that JSON with spaces stays whole; for example, "call
      // share {'text':'a b'}" gives call, share and the full JSON.
      String[] w = line.trim().split("\\s+", 3);
      String answer = null;
      try {
        switch (w[0]) {
          case "link" -> Device.navigate(activity, w[1]);
          case "download" -> shadowOf(webView).getDownloadListener()
              .onDownloadStart(w[1], "Mozilla/5.0", "", w.length > 2 ? w[2] : "", 0);
          case "back" -> activity.getOnBackPressedDispatcher().onBackPressed();
          // Seconds may be fractional: "wait 2.5" advances the main looper 2500 ms.
          case "wait" -> shadowOf(Looper.getMainLooper())
              .idleFor(Duration.ofMillis((long) (Double.parseDouble(w[1]) * 1000)));
          case "open" -> Device.open(controller, w[1]);
          case "call" -> answer = Device.call(activity, w[1], w.length > 2 ? w[2] : "{}");
          // Runs the activity through a full background-and-return cycle, which also triggers the
          // cookie flush on pause.
          case "pause" -> controller.pause().stop().restart().resume(); // and the user returns
          // The arguments are reversed here: "app tel com.x" installs the package com.x for the
          // scheme tel.
          case "app" -> Device.install(w[2], w[1]);
          default -> throw new IllegalArgumentException(EVENTS);
        }
        Device.settle();
        report(activity, answer);
      } catch (RuntimeException e) {
        System.out.println("? " + e.getMessage());
      }
    }
  }

  /**
   * These hold the counts seen at the last report, so only growth since then is printed.
   */
  private static int toasts;
  private static int flushes;

  private static void report(MainActivity activity, String answer) {
    System.out.println("url " + Device.webView(activity).getUrl() + " | FLAG_SECURE " + (Device.secure(activity) ? "on" : "off"));
    // Drains every activity started since the last event; for a chooser, it also prints the intent
    // it wraps.
    for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      System.out.println("started " + i.toUri(0));
      Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
      if (inner != null) System.out.println("  chooser of " + inner.toUri(0));
    }
    if (ShadowToast.shownToastCount() > toasts) System.out.println("toast " + ShadowToast.getTextOfLatestToast());
    toasts = ShadowToast.shownToastCount();
    if (Device.ShadowCookieStore.flushes > flushes) System.out.println("cookies flushed to disk");
    flushes = Device.ShadowCookieStore.flushes;
    // The move is reported once and then cleared, so a later move is detected again.
    if (shadowOf(activity).isTaskMovedToBack()) {
      System.out.println("task moved to back");
      // The user brings the app to the front again before the next event.
      ReflectionHelpers.setField(shadowOf(activity), "isTaskMovedToBack", false);
    }
    if (answer != null) System.out.println("page got " + answer);
  }
}
