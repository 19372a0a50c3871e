package com.gartaza.app;

import android.os.Bundle;
import android.webkit.CookieManager;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor host activity. AppShellPlugin adds link, back and screenshot handling.
 */
public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register BEFORE super.onCreate so the bridge picks it up.
    registerPlugin(AppShellPlugin.class);
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Persist the WebView cookies to disk.
    CookieManager.getInstance().flush();
  }
}
