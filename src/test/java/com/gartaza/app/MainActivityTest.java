package com.gartaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launcherStartsTheSiteWithThePluginAndTheSecureFallback() {
    MainActivity activity = Device.start(null).get();
    assertNotNull(activity.getBridge().getPlugin("AppShell"));
    assertEquals("https://learnhub.example", shadowOf(Device.webView(activity)).getLastLoadedUrl());
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
  }
}
