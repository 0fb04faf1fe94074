/*
 * Starts the SDK twice with the code "unknown-app" and checks that neither start leaves a session.
 * The first start has no INTERNET permission, so no settings call is made. The second has it back,
 * and its settings call goes out but is refused. A fullscreen shown afterwards must report
 * notPossible to its listener.
 */
package com.midarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Test;

public class StartRefusedTest extends SdkTestBase {

    @Test
    public void noPermissionOrAnUnknownCodeLeavesNoSession() {
        PackageInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        String[] permissions = app.requestedPermissions;
        // With no requested permissions, the start stops at its permission check, so the stub
        // receives nothing.
        app.requestedPermissions = new String[0];
        new MidaRex.Starter(activity, "unknown-app").start();
        await("the permission check", () -> logged("android.permission.INTERNET should be granted"));
        assertNull(MidaRex.getInstance());
        assertTrue(server.requests("/features").isEmpty());

        app.requestedPermissions = permissions;
        new MidaRex.Starter(activity, "unknown-app").start();
        await("the settings call", () -> !server.requests("/features").isEmpty());
        assertNull(MidaRex.getInstance());
        assertEquals("unknown-app", server.requests("/features").get(0).params.get("media_code"));

        RecordingListener listener = new RecordingListener();
        new MidaRex.FullScreen(activity).setMidaRexListener(listener).show();
        await("the refusal", () -> listener.events.contains("notPossible 0"));
    }
}
