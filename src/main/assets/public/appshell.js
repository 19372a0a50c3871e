// Runs before the site's own scripts: tells the page that it is inside the app shell.
window.AppShell = Object.freeze({ inApp: true, platform: "__PLATFORM__", version: "__APP_VERSION__" });
