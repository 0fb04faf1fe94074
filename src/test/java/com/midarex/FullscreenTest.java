/*
 * Covers showing a fullscreen and a finish screen both before and after a session. Without a
 * session the two fullscreen requests are refused with codes 3 and 0, in either order. A finish
 * screen whose listener returns false from onShowNotPossible finishes its activity, while one
 * whose listener handles the refusal does not. With a session the test checks the shown page, its
 * five ads, that the impression id reported to the server appears in the page, and that
 * fetchBitmap fails with an ApiException when the server never answers.
 */
package com.midarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FullscreenTest extends SdkTestBase {

    @Test
    public void fullscreenAndFinishScreenShowTheServedPageOrSayWhyNot() throws Exception {
        RecordingListener listener = new RecordingListener();
        new MidaRex.FullScreen(activity).setMidaRexListener(listener).setNoWait(true).show();
        new MidaRex.FullScreen(activity).setMidaRexListener(listener).show();
        // The wait needs exactly two events, so a third one arriving before the check would make
        // the loop run until its time-out.
        await("two refusals", () -> listener.events.size() == 2);
        assertTrue(listener.events.contains("notPossible 3"));
        assertTrue(listener.events.contains("notPossible 0"));

        Activity handled = Robolectric.buildActivity(Activity.class).setup().get();
        Activity unhandled = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingListener declining = new RecordingListener();
        declining.handles = false;
        new MidaRex.FinishScreen(handled).setMidaRexListener(new RecordingListener()).show();
        new MidaRex.FinishScreen(unhandled).setMidaRexListener(declining).show();
        await("the finish screen's refusal", () -> unhandled.isFinishing());
        assertFalse(handled.isFinishing());

        startSession(false);
        await("a prepared fullscreen", () -> AdViewManager.hasOverlays(2));
        listener.events.clear();
        new MidaRex.FullScreen(activity).setMidaRexListener(listener).show();
        await("onShow", () -> listener.events.contains("show"));
        // onStartWaiting must be the first thing the listener hears for this showing.
        assertEquals("startWaiting", listener.events.get(0));

        String page = html(overlay(FullscreenView.class));
        assertEquals(5, adCount(overlay(FullscreenView.class)));
        await("the impression report", () -> !server.requests("/impression").isEmpty());
        String impressionId = server.requests("/impression").get(0).params.get("impression_id");
        // The impression id is expected inside single quotes somewhere in the page's html.
        assertTrue(page.contains("'" + impressionId + "'"));

        // A button image whose server never answers fails after the settings' time-out.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // With a backlog of 1 the socket queues the connection but never accepts or answers
            // it. The fetch runs off the main thread, and get waits at most 20 seconds, so the
            // time-out must end the fetch sooner than that.
            Future<Bitmap> image = Executors.newSingleThreadExecutor().submit(
                    () -> MidaRex.getApiCaller().fetchBitmap("http://127.0.0.1:" + silent.getLocalPort() + "/close.png"));
            ExecutionException failure = assertThrows(ExecutionException.class, () -> image.get(20, TimeUnit.SECONDS));
            assertTrue(failure.getCause() instanceof ApiException);
        }
    }
}
