package com.midarex;

import android.app.Activity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer for refreshing an ad view
 * 
 */
final class RefreshTimer {
    private Timer timer = null;
    private Activity activity = null;

    /**
     * Create a timer for refreshing
     * 
     * @param activity
     *            reference Activity
     * @param adType
     *            type of the ad
     * @param timeout
     *            timeout before call
     */
    protected RefreshTimer(final Activity activity, final int adType,
            long timeout) {
        // A timeout of zero or less creates no timer, and cancelTimer is then a no-op.
        if (timeout > 0) {
            this.activity = activity;
            this.timer = new Timer();

            final TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    // Shares the monitor with cancelTimer, so a cancel and a firing tick never
                    // interleave.
                    synchronized (RefreshTimer.this) {
                        MidaRexLog.logDebugTagged(RefreshTimer.class
                                .toString(), "Timer time over " + adType
                                + " " + RefreshTimer.this.hashCode());

                        // While the app is inactive the tick is skipped and retried one period
                        // later, e.g. every 30 s for 30000. The first active tick stops the timer
                        // and refreshes once; a tick that runs after cancelTimer does nothing.
                        if (timer != null && AdViewManager.isAppActive(activity)) {

                            timer.cancel();
                            timer = null;

                            // Runs on the Timer's background thread.
                            AdViewManager.refresh(activity, adType, false,
                                    false);

                            MidaRexLog.logDebugTagged(RefreshTimer.class
                                    .toString(), "-> refresh");
                        }
                    }
                }

            };
            timer.scheduleAtFixedRate(task, timeout, timeout);
        }
    }

    /**
     * Cancel refresh
     */
    protected void cancelTimer() {
        synchronized (this) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }
}
