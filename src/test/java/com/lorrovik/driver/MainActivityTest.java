/*
 * Starts the app under Robolectric via WebLayer and checks that its bridge loads a localhost page,
 * registers the DocScan plugin, and answers an isSupported call sent the way the web layer sends
 * one.
 */
package com.lorrovik.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithDocScan() throws Exception {
        MainActivity app = WebLayer.start();
        Bridge bridge = app.getBridge();
        assertNotNull(bridge);
        assertTrue(shadowOf(bridge.getWebView()).getLastLoadedUrl().startsWith("https://localhost"));
        assertNotNull(bridge.getPlugin("DocScan"));
        assertEquals("Driver", app.getString(R.string.app_name));

        // The call goes through the androidBridge interface and waits, up to 500 looper rounds,
        // for the matching evaluated answer.
        JSONObject answer = WebLayer.call(app, "isSupported", new JSONObject());
        assertTrue(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("data").getBoolean("supported"));
    }
}
