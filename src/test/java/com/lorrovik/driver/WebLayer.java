/*
 * Starts the app on Robolectric's phone and sends plugin calls the way the web layer does: a message
 * posted to the bridge's androidBridge interface, answered through window.Capacitor.fromNative.
 */
package com.lorrovik.driver;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public final class WebLayer {

    private static int nextId;

    private WebLayer() {}

    /** Robolectric has no WebView provider: the bridge is told of one, as a phone would tell it. */
    public static MainActivity start() {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(provider);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends a DocScan call and returns what the bridge answers. */
    public static JSONObject call(MainActivity app, String method, JSONObject options) throws Exception {
        return answer(app, post(app, method, options));
    }

    /** Sends a DocScan call and returns its callback id without waiting for the answer. */
    public static String post(MainActivity app, String method, JSONObject options) throws Exception {
        String id = "web" + ++nextId;
        JSONObject message = new JSONObject()
            .put("callbackId", id)
            .put("pluginId", "DocScan")
            .put("methodName", method)
            .put("options", options);
        WebView webView = app.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return id;
    }

    /** Waits for the bridge's answer to the call with this id. */
    public static JSONObject answer(MainActivity app, String id) throws Exception {
        WebView webView = app.getBridge().getWebView();
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No answer to " + id);
    }

    /** Robolectric has no service worker controller; the bridge only hands one its client. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {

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
}
