/*
 * Follows the report queue across a simulated restart. An impression and taps made before the
 * background loop runs are kept in the notifs_list preference and then sent in order by a new
 * session. The test goes on to install reports, the flags for an app that is already installed, a
 * single retry after a lost answer, and a campaign that leaves the queue once install_check_period
 * passes without an install.
 */
package com.midarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.midarex.stub.AdServerStub;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;

public class ReportingTest extends SdkTestBase {

    private final List<MidaRexAdGroup> groups = new ArrayList<MidaRexAdGroup>();

    /**
     * Requests number native icon ads and waits for the next group. received is read before the
     * request, so a group that arrives at once still counts, and the returned group is the one at
     * that index.
     */
    private MidaRexAdGroup nativeAds(int number) {
        int received = groups.size();
        new MidaRex.AdsIcon(new MidaRexAdGroupListener() {
            public void onReceiveAds(MidaRexAdGroup group) {
                groups.add(group);
            }

            public void onFailedToReceiveAds(int errortype) {
            }
        }).setAdNumber(number).get();
        await("native ads", () -> groups.size() > received);
        return groups.get(received);
    }

    /**
     * Picks the first ad of campaign type 1, the kind this test follows through to an install
     * report, and fails the test if the group holds none.
     */
    private static MidaRexAd installCampaign(MidaRexAdGroup group) {
        for (MidaRexAd ad : group.getListAds()) {
            if (ad.getCampaignType() == 1) {
                return ad;
            }
        }
        throw new AssertionError("no install campaign");
    }

    /**
     * Keeps only the requests to path whose parameter key equals value exactly; a request without
     * that parameter is skipped because value.equals(null) is false.
     */
    private List<AdServerStub.Request> reports(String path, String key, String value) {
        List<AdServerStub.Request> result = new ArrayList<AdServerStub.Request>();
        for (AdServerStub.Request request : server.requests(path)) {
            if (value.equals(request.params.get(key))) {
                result.add(request);
            }
        }
        return result;
    }

    /**
     * Parses the queue stored under notifs_list, reading an absent entry as an empty array.
     */
    private static JSONArray keptReports() {
        try {
            return new JSONArray(MidaRex.getInstance().getPreferences().getString("notifs_list", "[]"));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void reportsReachTheServerInOrderAcrossARestart() throws Exception {
        // This is set before the session starts so that the session reads a period of 15000 ms;
        // the 16000 ms idle near the end is chosen to outlast it.
        server.settings().getJSONObject("settings").put("install_check_period", "15000");
        startSession(false);
        // A tap without package name or data is kept as well.
        assertNotNull(Campaign.instantiateFromJSONObject(new Campaign("9", null, "imp-9", 2, null, false).toJson()));

        // Before the background loop runs: an impression and two taps of one campaign.
        MidaRexAdGroup group = nativeAds(3);
        MidaRexAd ad = installCampaign(group);
        group.get(0);
        ad.tap();
        // Two entries, the impression from get(0) and the first tap; the second tap changes the
        // queue without making it longer.
        await("the kept queue", () -> keptReports().length() == 2);
        String queue = keptReports().toString();
        ad.tap();
        await("the second tap", () -> !queue.equals(keptReports().toString()));
        assertEquals(2, keptReports().length());

        // The app restarts: a new session restores the queue from the preferences.
        Field instance = MidaRex.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance field makes startSession build a fresh session, as after a
        // restart.
        instance.set(null, null);
        startSession(false);

        await("the tap report", () -> !server.requests("/tap").isEmpty());
        AdServerStub.Request impression = server.requests("/impression").get(0);
        AdServerStub.Request tap = server.requests("/tap").get(0);
        // order is the number the server gives each arriving request, so the kept impression must
        // reach it before the tap.
        assertTrue(impression.order < tap.order);
        assertEquals(impression.params.get("impression_id"), tap.params.get("impression_id"));
        assertEquals(String.valueOf(ad.getCampaignId()), tap.params.get("campaign_id"));

        install(ad.getPackageName());
        await("the install report", () -> !server.requests("/install").isEmpty());
        assertEquals(String.valueOf(ad.getCampaignId()), server.requests("/install").get(0).params.get("campaign_id"));
        await("the install history", () -> Campaign.getHistory().contains(ad.getPackageName()));
        // Only one tap report is expected even though the ad was tapped twice.
        assertEquals(1, server.requests("/tap").size());

        // A tap of an app that is installed and in the install history says so.
        MidaRexAdGroup again = nativeAds(1);
        again.get(0);
        String againId = again.getImpression().getImpressionId();
        // The static tap gets the new impression id together with the first ad's data, so its app
        // is both installed and already in the install history.
        MidaRexAd.tap(ad.getDownloadUrl(), ad.getCampaignId(), ad.getPackageName(), againId, ad.getCampaignType(), ad.getData());
        await("the installed app's reports", () -> reports("/install", "impression_id", againId).size() == 1);
        assertEquals("1", reports("/tap", "impression_id", againId).get(0).params.get("installed"));
        assertEquals("1", reports("/install", "impression_id", againId).get(0).params.get("already_installed"));

        // A lost answer: the report is sent again with retry=1, and the server's no-retry ends it.
        server.failNextReports(1);
        MidaRexAdGroup next = nativeAds(6);
        next.get(0);
        String impressionId = next.getImpression().getImpressionId();
        await("the retried report", () -> reports("/impression", "impression_id", impressionId).size() == 2);
        assertNull(reports("/impression", "impression_id", impressionId).get(0).params.get("retry"));
        assertEquals("1", reports("/impression", "impression_id", impressionId).get(1).params.get("retry"));

        // A campaign whose app is not installed within install_check_period leaves the queue.
        MidaRexAd waiting = null;
        for (MidaRexAd each : next.getListAds()) {
            if (each.getCampaignType() == 1 && !each.getPackageName().equals(ad.getPackageName())) {
                waiting = each;
            }
        }
        // waiting holds the last type 1 ad in this group whose package differs from the first ad's
        // package.
        waiting.tap();
        await("the waiting campaign's tap report", () -> reports("/tap", "impression_id", impressionId).size() == 1);
        idleFor(16000);
        // Installing only after the period has passed must yield no install report and no install
        // history entry.
        install(waiting.getPackageName());
        idleFor(3000);
        assertTrue(reports("/install", "impression_id", impressionId).isEmpty());
        // Still two impression requests, so no further resend happened for this id.
        assertEquals(2, reports("/impression", "impression_id", impressionId).size());
        assertFalse(Campaign.getHistory().contains(waiting.getPackageName()));
    }
}
