/*
 * Checks what tapping an ad does. An icon tap opens the ad's URL and sends one /tap report, after
 * which the next icon is shown. On a fullscreen, an ad tap gives dismiss code 5, showBrowser gives
 * 4 even when no installed app can open the link, and dismiss gives 6. Each fullscreen step first
 * waits until AdViewManager.hasOverlays(2) reports a prepared fullscreen.
 */
package com.midarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class AdPageActionsTest extends SdkTestBase {

    /**
     * The six groups are: a quoted number, three quoted strings, an unquoted number and a quoted
     * string. tapFirstAd passes them on in that order and returns the fourth one.
     */
    private static final Pattern TAP = Pattern.compile(
            "tapAppProcess\\('(\\d+)','([^']+)','([^']+)','([^']+)',(\\d+),'([^']+)'\\)");

    /** Taps the first ad of the page as its onclick does. */
    private static String tapFirstAd(AbstractDTView view) {
        Matcher ad = TAP.matcher(html(view));
        assertTrue(ad.find());
        view.tapAppProcess(ad.group(1), ad.group(2), ad.group(3), ad.group(4), Integer.parseInt(ad.group(5)), ad.group(6));
        return ad.group(4);
    }

    private String openedUrl() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity takes the intent off Robolectric's record, so each call sees a
        // later start, or null when no activity was started.
        return intent != null ? intent.getDataString() : null;
    }

    @Test
    public void anAdPagesCallsReportOpenAndCloseOrRefresh() {
        startSession(false);
        new MidaRex.Icon(activity).showOverlay();
        IconView icon = awaitShownIcons();
        String page = html(icon);
        String url = tapFirstAd(icon);
        // The same ad is tapped twice. Together with the count checked below, this asserts that
        // the two taps produce only one /tap request.
        tapFirstAd(icon);
        assertEquals(url, openedUrl());
        await("the tap report", () -> !server.requests("/tap").isEmpty());
        await("the next icon", () -> !page.equals(html(icon)));
        // Waits a further 1500 ms so that a late second report would arrive before the count is
        // checked.
        idleFor(1500);
        assertEquals(1, server.requests("/tap").size());

        RecordingListener listener = new RecordingListener();
        await("a prepared fullscreen", () -> AdViewManager.hasOverlays(2));
        new MidaRex.FullScreen(activity).setMidaRexListener(listener).show();
        await("the fullscreen", () -> listener.events.contains("show"));
        url = tapFirstAd(overlay(FullscreenView.class));
        await("a download dismissal", () -> listener.events.contains("dismiss 5"));
        assertEquals(url, openedUrl());

        await("a prepared fullscreen", () -> AdViewManager.hasOverlays(2));
        new MidaRex.FullScreen(activity).setMidaRexListener(listener).show();
        await("the fullscreen", () -> overlay(FullscreenView.class) != null);
        overlay(FullscreenView.class).showBrowser("https://www.example.com/about");
        await("a browser dismissal", () -> listener.events.contains("dismiss 4"));
        assertEquals("https://www.example.com/about", openedUrl());

        // A link that no installed app opens ends the same way.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Clearing the events keeps the earlier "dismiss 4" from satisfying the wait below.
        listener.events.clear();
        await("a prepared fullscreen", () -> AdViewManager.hasOverlays(2));
        new MidaRex.FullScreen(activity).setMidaRexListener(listener).show();
        await("the fullscreen", () -> overlay(FullscreenView.class) != null);
        overlay(FullscreenView.class).showBrowser("nosuchapp://about");
        await("a browser dismissal", () -> listener.events.contains("dismiss 4"));

        await("a prepared fullscreen", () -> AdViewManager.hasOverlays(2));
        new MidaRex.FullScreen(activity).setMidaRexListener(listener).show();
        await("the fullscreen", () -> overlay(FullscreenView.class) != null);
        overlay(FullscreenView.class).dismiss();
        await("a page's dismissal", () -> listener.events.contains("dismiss 6"));
    }
}
