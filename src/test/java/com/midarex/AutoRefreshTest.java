/*
 * Checks that an icon overlay with a 5000 ms refresh interval reloads its page by itself while the
 * screen is on, and stops reloading once the shadow PowerManager reports the screen off.
 */
package com.midarex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;

import org.junit.Test;

public class AutoRefreshTest extends SdkTestBase {

    @Test
    public void shownIconsReloadAfterTheRefreshIntervalWhileTheScreenIsOn() {
        startSession(false);
        new MidaRex.Icon(activity).setRefreshTimeInterval(5000).showOverlay();
        IconView icons = awaitShownIcons();
        String first = html(icons);
        await("refreshed icons", () -> !first.equals(html(icons)));

        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        String second = html(icons);
        // 12000 ms spans more than two 5000 ms intervals, so an unchanged page shows that
        // refreshing has paused.
        idleFor(12000);
        assertEquals(second, html(icons));
    }
}
