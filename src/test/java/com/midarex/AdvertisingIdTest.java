/*
 * Checks which device id the view requests carry. With limit-ad-tracking set on the device, the
 * fullscreen's /view request sends google_aid and google_ad_tracking "1" and leaves out
 * android_id. After the server turns advertising_id_allowed off, an ads request sends android_id
 * and leaves out google_aid.
 */
package com.midarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.midarex.stub.AdServerStub;

import java.util.List;

import org.junit.Test;

public class AdvertisingIdTest extends SdkTestBase {

    /**
     * This throws when there is no /view request yet, so callers first await one.
     */
    private AdServerStub.Request lastView() {
        List<AdServerStub.Request> views = server.requests("/view");
        return views.get(views.size() - 1);
    }

    @Test
    public void requestsCarryTheAdvertisingIdOnlyWhenTheServerAllowsIt() throws Exception {
        // These are the preferences named by AdvertisingIdClient.PREFERENCES. The
        // limit-ad-tracking flag is set here before the session starts.
        SharedPreferences device = activity.getSharedPreferences(AdvertisingIdClient.PREFERENCES, Context.MODE_PRIVATE);
        device.edit().putBoolean(AdvertisingIdClient.LIMIT_AD_TRACKING_KEY, true).commit();
        // An expire of 0 makes expiresAt equal to the fetch time, so the next isReady sees the
        // settings as expired and fetches them again.
        server.settings().put("expire", "0");
        startSession(false);

        await("the fullscreen's view request", () -> !server.requests("/view").isEmpty());
        String advertisingId = device.getString(AdvertisingIdClient.ID_KEY, null);
        assertNotNull(advertisingId);
        assertEquals(advertisingId, lastView().params.get("google_aid"));
        assertEquals("1", lastView().params.get("google_ad_tracking"));
        assertFalse(lastView().params.containsKey("android_id"));

        server.settings().getJSONObject("settings").put("advertising_id_allowed", "0");
        // Because the settings have already expired, this fetch picks up advertising_id_allowed
        // "0", which optInt reads as 0, meaning not allowed.
        assertTrue(ServerSettings.isReady());
        // The count is taken before the request, so the await below waits for a new /view request
        // and not the fullscreen's earlier one.
        int views = server.requests("/view").size();
        new MidaRex.AdsBanner(new MidaRexAdGroupListener() {
            public void onReceiveAds(MidaRexAdGroup group) {
            }

            public void onFailedToReceiveAds(int errortype) {
            }
        }).get();
        await("the ads' view request", () -> server.requests("/view").size() > views);
        assertTrue(lastView().params.containsKey("android_id"));
        assertFalse(lastView().params.containsKey("google_aid"));
    }
}
