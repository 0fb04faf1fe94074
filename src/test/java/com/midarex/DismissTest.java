/*
 * Shows a fullscreen or finish screen five times and checks the dismiss type that the listener
 * gets for each way of closing it. The static dismiss call gives 6, the back key 0, a tap on the
 * layout 3 and the top image 1. The bottom image of a finish screen gives 2 and also finishes the
 * activity.
 */
package com.midarex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

public class DismissTest extends SdkTestBase {

    private final RecordingListener listener = new RecordingListener();

    /**
     * Waits until an overlay of view type 2 is prepared, then clears earlier events so that
     * contains checks only this showing, and returns the newest FullscreenView.
     */
    private FullscreenView show(boolean finishScreen) {
        await("a prepared fullscreen", () -> AdViewManager.hasOverlays(2));
        listener.events.clear();
        if (finishScreen) {
            new MidaRex.FinishScreen(activity).setMidaRexListener(listener).show();
        } else {
            new MidaRex.FullScreen(activity).setMidaRexListener(listener).show();
        }
        await("onShow", () -> listener.events.contains("show"));
        return overlay(FullscreenView.class);
    }

    private void assertDismissedWith(String event, FullscreenView view) {
        await(event, () -> listener.events.contains(event));
        // Requires only that the dismissed view is no longer the newest FullscreenView in the
        // window, so a replacement may already be there.
        assertTrue(overlay(FullscreenView.class) != view);
    }

    @Test
    public void eachWayOfDismissingIsReported() {
        startSession(false);

        FullscreenView view = show(false);
        MidaRex.FullScreen.dismiss();
        assertDismissedWith("dismiss 6", view);

        view = show(false);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertDismissedWith("dismiss 0", view);

        view = show(false);
        view.layouts.get(0).performClick();
        assertDismissedWith("dismiss 3", view);

        view = show(false);
        view.layouts.get(0).imageTop.performClick();
        assertDismissedWith("dismiss 1", view);
        assertFalse(activity.isFinishing());

        view = show(true);
        view.layouts.get(0).imageBottom.performClick();
        assertDismissedWith("dismiss 2", view);
        assertTrue(activity.isFinishing());
    }
}
