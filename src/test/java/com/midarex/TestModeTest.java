/*
 * Checks a test-mode session with the named package installed: it still starts, shows a toast for
 * the served latest_version 1.2.0, prepares a fullscreen, and marks both the settings and view
 * calls with test=1.
 */
package com.midarex;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TestModeTest extends SdkTestBase {

    @Test
    public void testModeMarksRequestsSkipsTheDeviceCheckAndTellsOfANewVersion() throws Exception {
        install("com.bluestacks.settings");
        server.settings().put("latest_version", "1.2.0");
        startSession(true);

        await("the new version toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("A new version of MidaRex SDK is available", ShadowToast.getTextOfLatestToast());
        await("a prepared fullscreen", () -> AdViewManager.hasOverlays(2));
        assertEquals("1", server.requests("/features").get(0).params.get("test"));
        assertEquals("1", server.requests("/view").get(0).params.get("test"));
    }
}
