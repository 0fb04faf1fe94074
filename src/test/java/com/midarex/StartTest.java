/*
 * Checks that a start with a null activity or a null application code sends nothing. A valid start
 * must send its code to /features, ask /view for five fullscreen ads under view id 2, and apply
 * the served connection timeout.
 */
package com.midarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.midarex.stub.AdServerStub;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends SdkTestBase {

    @Test
    public void startFetchesSettingsAndPreparesTheFullscreen() throws Exception {
        new MidaRex.Starter(null, APP_CODE).start();
        new MidaRex.Starter(activity, null).start();
        // Idles for a while so that a start which wrongly went ahead would have time to reach the
        // stub.
        idleFor(300);
        assertTrue(server.requests("/features").isEmpty());

        startSession(false);

        assertEquals(APP_CODE, server.requests("/features").get(0).params.get("media_code"));
        await("the fullscreen's view request", () -> !server.requests("/view").isEmpty());
        AdServerStub.Request view = server.requests("/view").get(0);
        assertEquals("2", view.params.get("view_id"));
        assertEquals("5", new JSONObject(view.params.get("groups")).getJSONObject("fullscreen").getString("ad_nums"));
        assertEquals(5000, ServerSettings.getInt("connection_time_out"));
    }
}
