/*
 * Keeps a list of pending report requests that is mirrored to one preferences key as a JSON array
 * of {class, request} entries, and a background thread that works through it. The constructor
 * restores the kept entries. addNotification replaces any duplicates and saves. ensureRunning
 * starts the loop, which calls processQueue and then sleeps for checkLoopInterval. Every read or
 * change of the queue, and every save, happens while holding the queue's monitor; the network call
 * in send runs outside it.
 */
package com.midarex;

import android.content.SharedPreferences;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The queue of reports (impressions, taps, installs) and the background loop that sends them.
 * The queue is kept in the preferences, so reports left unsent survive a restart of the app.
 */
final class NotificationScheduler {

    private static final String CLASS_KEY = "class";
    private static final String REQUEST_KEY = "request";

    private final List<Class<?>> notifiables = new ArrayList<Class<?>>();
    private final TestModeApiClient apiClient;
    private final SharedPreferences preferences;
    private final String preferencesKey;
    private final long checkLoopInterval;
    private final List<PendingRequest> queue = new ArrayList<PendingRequest>();
    private Thread loop = null;

    /**
     * @param notifiables the PendingRequest classes of the queue, each with a static
     *            instantiateFromJSONObject(JSONObject) that restores a kept request
     */
    protected NotificationScheduler(List notifiables, TestModeApiClient apiClient, SharedPreferences preferences,
            String preferencesKey, long checkLoopInterval) {
        for (Object notifiable : notifiables) {
            this.notifiables.add((Class<?>) notifiable);
        }
        this.apiClient = apiClient;
        this.preferences = preferences;
        this.preferencesKey = preferencesKey;
        // An interval of zero or less falls back to the default. For example, 0 gives
        // TestModeApiClient.POLL_INTERVAL_MS.
        this.checkLoopInterval = (checkLoopInterval > 0) ? checkLoopInterval : TestModeApiClient.POLL_INTERVAL_MS;
        restore();
    }

    /**
     * Queues a request; a queued request that it repeats is dropped.
     */
    protected void addNotification(PendingRequest request) {
        synchronized (queue) {
            // Every queued entry that the new request duplicates is removed, not only the first
            // one. The new request then goes to the end of the queue, so the latest copy is the
            // one kept.
            for (Iterator<PendingRequest> it = queue.iterator(); it.hasNext();) {
                PendingRequest queued = it.next();
                if (request.isDuplicateOf(queued)) {
                    MidaRexLog.logDebugTagged(NotificationScheduler.class.toString(), "Drop duplicate " + queued.getKey());
                    it.remove();
                }
            }
            queue.add(request);
            // The queue is saved after every change, so the preferences copy matches the in-memory
            // queue.
            save();
        }
    }

    /**
     * Starts the background loop unless it runs.
     */
    protected synchronized void ensureRunning() {
        // A new thread is created only when there is none or the previous one has ended, for
        // example after an interrupt. This method locks the scheduler itself, not the queue.
        if (loop == null || !loop.isAlive()) {
            loop = new Thread() {
                @Override
                public void run() {
                    while (true) {
                        processQueue();
                        try {
                            // If the thread is interrupted while sleeping, the loop ends; the next
                            // call to ensureRunning starts a new one.
                            sleep(checkLoopInterval);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            };
            loop.start();
        }
    }

    /**
     * Drops the requests older than their duration and sends those that are ready; a request
     * leaves the queue once it is no longer pending.
     */
    private void processQueue() {
        List<PendingRequest> requests;
        synchronized (queue) {
            // The loop works on a copy of the queue, so the lock is not held while sending and a
            // concurrent addNotification cannot disturb the iteration.
            requests = new ArrayList<PendingRequest>(queue);
        }
        for (PendingRequest request : requests) {
            boolean ready;
            synchronized (queue) {
                // A duration of zero or less means the request never times out. Example: createdAt
                // 1000, duration 500 and now 1600 give 600 > 500, so the request is dropped.
                if (request.getDuration() > 0 && System.currentTimeMillis() - request.getCreatedAt() > request.getDuration()) {
                    MidaRexLog.logDebugTagged(NotificationScheduler.class.toString(), "Timed out " + request.getKey());
                    queue.remove(request);
                    save();
                    continue;
                }
                ready = request.isReadyToSend(queue);
            }
            if (ready) {
                // send runs outside the lock, so a slow request does not block addNotification.
                send(request);
                synchronized (queue) {
                    // The queue is saved after every send, whether or not the request stays in the
                    // queue.
                    if (!request.isPending()) {
                        queue.remove(request);
                    }
                    save();
                }
            }
        }
    }

    private void send(PendingRequest request) {
        MidaRexLog.logDebugTagged(NotificationScheduler.class.toString(), "Send " + request.getKey());
        try {
            // On success, the server's JSON answer is stored on the request. Whether that ends its
            // pending state is decided by isPending.
            request.setJson(apiClient.requestJson(request.getUrl(), request.getParams(), true));
        } catch (ApiException e) {
            MidaRexLog.logErrorWithCause(NotificationScheduler.class.toString(), "Failed to send " + request.getKey(), e);
            // A non-retryable error marks the request as sent and a retryable one as not sent.
            // isPending then decides whether the request leaves the queue.
            request.setSent(!e.isRetryable());
        }
    }

    private void save() {
        JSONArray saved = new JSONArray();
        for (PendingRequest request : queue) {
            try {
                // The class name is stored so that restore can find the class to rebuild the entry
                // with. An entry whose toJson throws is left out of the saved copy.
                saved.put(new JSONObject().put(CLASS_KEY, request.getClass().getName()).put(REQUEST_KEY, request.toJson()));
            } catch (JSONException e) {
                MidaRexLog.logErrorWithCause(NotificationScheduler.class.toString(), "Failed to keep " + request.getKey(), e);
            }
        }
        preferences.edit().putString(preferencesKey, saved.toString()).commit();
    }

    private void restore() {
        try {
            // When nothing has been kept yet, the default "[]" gives an empty queue.
            JSONArray saved = new JSONArray(preferences.getString(preferencesKey, "[]"));
            for (int i = 0; i < saved.length(); i++) {
                JSONObject entry = saved.getJSONObject(i);
                for (Class<?> notifiable : notifiables) {
                    // An entry whose class is not among the notifiables is skipped. A null result
                    // from instantiateFromJSONObject is also skipped, below.
                    if (notifiable.getName().equals(entry.getString(CLASS_KEY))) {
                        Method instantiate = notifiable.getMethod("instantiateFromJSONObject", JSONObject.class);
                        PendingRequest request = (PendingRequest) instantiate.invoke(null, entry.optJSONObject(REQUEST_KEY));
                        if (request != null) {
                            queue.add(request);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // One exception ends the whole restore. Entries restored before it stay in the queue,
            // and the next save writes only those.
            MidaRexLog.logErrorWithCause(NotificationScheduler.class.toString(), "Failed to restore the notifications", e);
        }
    }
}
