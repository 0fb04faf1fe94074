/*
 * Requests native icon ads through a group listener. A tap before the group has been read through
 * get sends nothing, while after get(0) one impression is reported, the tap report carries that
 * impression id and the campaign, and the ad's url is opened. The test then fetches the four other
 * native kinds, expects error 0 when asking for ten icons, and error 3 once the server is stopped.
 */
package com.midarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class NativeAdsTest extends SdkTestBase {

    /**
     * Both lists are synchronized so that callbacks adding to them and await reading them from the
     * test thread do not race.
     */
    static class GroupListener implements MidaRexAdGroupListener {
        final List<MidaRexAdGroup> groups = Collections.synchronizedList(new ArrayList<MidaRexAdGroup>());
        final List<Integer> failures = Collections.synchronizedList(new ArrayList<Integer>());

        public void onReceiveAds(MidaRexAdGroup group) {
            groups.add(group);
        }

        public void onFailedToReceiveAds(int errortype) {
            failures.add(errortype);
        }
    }

    @Test
    public void nativeAdsArriveReportTheirImpressionAndTaps() throws Exception {
        startSession(false);
        GroupListener listener = new GroupListener();
        new MidaRex.AdsIcon(listener).setAdNumber(3).get();
        await("the icon ads", () -> listener.groups.size() == 1);
        MidaRexAdGroup group = listener.groups.get(0);
        assertEquals(3, group.size());
        assertEquals("3", viewGroups(11).getJSONObject("raw_ads").getString("ad_nums"));

        MidaRexAd ad = group.getListAds().get(0);
        ad.tap();
        idleFor(1500);
        // A tap on an ad whose group has not been read through get leads to no tap report and no
        // started activity.
        assertTrue(server.requests("/tap").isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertEquals(ad, group.get(0));
        // A second get on the same group must not add another impression report, as the count of
        // one below requires.
        group.get(1);
        ad.tap();
        await("the tap report", () -> !server.requests("/tap").isEmpty());
        String impressionId = server.requests("/impression").get(0).params.get("impression_id");
        assertEquals(1, server.requests("/impression").size());
        assertEquals(impressionId, server.requests("/tap").get(0).params.get("impression_id"));
        JSONObject served = ad.toJSONObject();
        assertEquals(served.getString("campaign_id"), server.requests("/tap").get(0).params.get("campaign_id"));
        assertEquals(impressionId, served.getString("impression_id"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(served.getString("url"), opened.getDataString());
        assertTrue(served.getString("name").length() > 0 && served.getString("package_name").startsWith("com.example."));

        new MidaRex.AdsRectangle(listener).get();
        new MidaRex.AdsBanner(listener).get();
        new MidaRex.AdsLargeBanner(listener).get();
        new MidaRex.AdsLandscapeBanner(listener).get();
        // Five groups in all: the icon group plus the four kinds just requested.
        await("the other ads", () -> listener.groups.size() == 5);

        new MidaRex.AdsIcon(listener).setAdNumber(10).get();
        await("a refusal", () -> listener.failures.size() == 1);
        assertEquals(0, (int) listener.failures.get(0));

        // With the server stopped, the next request is expected to fail with error 3.
        server.stop();
        new MidaRex.AdsBanner(listener).get();
        await("a failure", () -> listener.failures.size() == 2);
        assertEquals(3, (int) listener.failures.get(1));
    }
}
