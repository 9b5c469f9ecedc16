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

import java.util.concurrent.Callable;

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
        String js = until(() -> {
            String last = shadowOf(webView).getLastEvaluatedJavascript();
            return last != null && last.contains("\"callbackId\":\"" + id + "\"") ? last : null;
        }, "No answer to " + id);
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Runs the main looper until the check gives a value, while the plugin thread works. */
    public static <T> T until(Callable<T> check, String failure) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.call();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError(failure);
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
