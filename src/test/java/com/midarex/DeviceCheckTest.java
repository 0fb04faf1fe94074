/*
 * Checks the environment check in two ways. First, with an app from the checklist installed and
 * test mode off, a fullscreen request is refused with error 3, the refusal is logged and no view
 * request reaches the server. Then safeWith runs isSafeEnvironment against a checklist that holds
 * one process pattern, executable name or file path at a time, and finally against settings
 * without a checklist.
 */
package com.midarex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DeviceCheckTest extends SdkTestBase {

    /**
     * Builds a checklist in which all four kinds are empty arrays except one entry under kind,
     * stores it in the server's settings and asserts that ServerSettings is ready before
     * isSafeEnvironment reads getInstance.
     */
    private boolean safeWith(String kind, String entry) throws Exception {
        JSONObject checklist = new JSONObject();
        for (String each : new String[] { "processes", "executables", "files", "package_names" }) {
            checklist.put(each, new JSONArray());
        }
        checklist.getJSONArray(kind).put(entry);
        server.settings().put("checklist", checklist);
        assertTrue(ServerSettings.isReady());
        return EnvironmentChecks.isSafeEnvironment(activity, ServerSettings.getInstance());
    }

    @Test
    public void aDeviceOnTheChecklistGetsNoAdsOutsideTestMode() throws Exception {
        install("com.bluestacks.settings");
        server.settings().put("expire", "0");
        startSession(false);

        RecordingListener listener = new RecordingListener();
        new MidaRex.FullScreen(activity).setMidaRexListener(listener).show();
        await("the refusal", () -> listener.events.contains("notPossible 3"));
        assertTrue(logged("This device can only be used in test mode"));
        assertTrue(server.requests("/view").isEmpty());

        File marker = File.createTempFile("superuser", ".apk");
        marker.deleteOnExit();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "com.bluestacks.home";
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // The entry is a regular expression, hence the escaped dots, and it matches the process
        // name set on the shadow ActivityManager just above.
        assertFalse(safeWith("processes", "com\\.bluestacks\\."));
        assertFalse(safeWith("executables", "sh"));
        assertFalse(safeWith("files", marker.getPath()));
        // A listed path that does not exist on disk does not mark the device.
        assertTrue(safeWith("files", marker.getPath() + ".missing"));
        server.settings().remove("checklist");
        assertTrue(ServerSettings.isReady());
        assertTrue(EnvironmentChecks.isSafeEnvironment(activity, ServerSettings.getInstance()));
    }
}
