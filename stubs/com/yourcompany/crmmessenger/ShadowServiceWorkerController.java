/*
 * Stand-in for the device's WebView ServiceWorkerController: a Robolectric shadow, applied to every
 * test through robolectric.properties. Robolectric has no WebView provider, so the real getInstance()
 * fails; this one hands out a controller that keeps the client Capacitor's bridge sets, and no more.
 */
package com.yourcompany.crmmessenger;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final Controller INSTANCE = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }

    public static class Controller extends ServiceWorkerController {
        public ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            // This stub returns null; the device's controller returns its settings object.
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }
}
