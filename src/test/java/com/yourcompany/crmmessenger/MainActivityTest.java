package com.yourcompany.crmmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    private MainActivity launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        MainActivity activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launchCreatesBridgeInterfaceAndChannels() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        WebView webView = activity.getBridge().getWebView();
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidBridge") instanceof MainActivity.DownloadInterface);

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        NotificationChannel messages = manager.getNotificationChannel("messages");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, messages.getImportance());
        assertEquals("Уведомления о новых сообщениях", messages.getDescription());
        assertTrue(messages.shouldVibrate() && messages.shouldShowLights() && messages.canShowBadge());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("system").getImportance());
    }
}
