/*
 * Drives the bridge the SDK adds to a host WebView as MidaRexJS, calling its methods as the page
 * would. Each step checks both the requests the stub server records and the scripts the SDK loads
 * back into the page. It covers fetches for five ad types, a failing fetch, impression and tap
 * reports, and the escaping of served data. It also shows, moves, refreshes and dismisses icon,
 * banner and fullscreen overlays.
 */
package com.midarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class WebViewBridgeTest extends SdkTestBase {

    /** The host app's page, recording what the SDK loads into it. */
    static class Page extends WebView {
        /**
         * A synchronized list, so loadUrl can add to it while ran reads it under the list's lock.
         */
        final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

        Page(Context context) {
            super(context);
        }

        @Override
        public void loadUrl(String url) {
            scripts.add(url);
            super.loadUrl(url);
        }

        boolean ran(String part) {
            // Iterating a synchronized list needs its lock held by hand, or a concurrent add could
            // break the loop.
            synchronized (scripts) {
                for (String script : scripts) {
                    if (script.contains(part)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Test
    public void thePagesCallsReachTheSdkAndAdsReachThePage() throws Exception {
        Page page = new Page(activity);
        activity.setContentView(page);
        // Registering the page here is what exposes the MidaRexJS interface that is fetched below.
        new MidaRex.Starter(activity, APP_CODE).setInterfaceForThisWebView(page).start();
        await("a session", () -> MidaRex.getInstance() != null);
        JsBridge bridge = (JsBridge) shadowOf(page).getJavascriptInterface("MidaRexJS");

        bridge.getAdsIconForJS("icons", "{\"adNumber\":2}");
        await("the icon ads", () -> page.ran("onMidaRexReceiveAds('icons', MidaRex.createAdGroup(["));
        assertTrue(page.ran("window.MidaRex = {"));
        // An adNumber of 2 shows up as ad_nums "2" in the raw_ads group of view id 11.
        assertEquals("2", viewGroups(11).getJSONObject("raw_ads").getString("ad_nums"));
        bridge.getAdsRectangleForJS("rectangle", "{}");
        bridge.getAdsBannerForJS("banner", "{}");
        bridge.getAdsLargeBannerForJS("large", "{}");
        bridge.getAdsLandscapeBannerForJS("landscape", "{}");
        await("the other ads", () -> page.ran("('rectangle', MidaRex") && page.ran("('banner', MidaRex")
                && page.ran("('large', MidaRex") && page.ran("('landscape', MidaRex"));
        // Empty options fetch one ad each, and the four types use view ids 12 through 15.
        for (int type = 12; type <= 15; type++) {
            assertEquals("1", viewGroups(type).getJSONObject("raw_ads").getString("ad_nums"));
        }
        // The stub leaves out a group whose count is larger than its catalogue, so asking for 10
        // is expected to end in the failure callback with 0.
        bridge.getAdsIconForJS("many", "{\"adNumber\":10}");
        await("the failure", () -> page.ran("javascript:onMidaRexFailedToReceiveAds('many', 0);"));

        await("the impression report", () -> !server.requests("/impression").isEmpty());
        String impressionId = server.requests("/impression").get(0).params.get("impression_id");
        // The tap reuses a served impression id, and campaign 103 must come back as the tap's
        // campaign_id.
        bridge.tapForJS("https://recipebox.example.com/", 103, "com.example.recipebox", impressionId, 2, "cpc-103");
        await("the tap report", () -> !server.requests("/tap").isEmpty());
        assertEquals("103", server.requests("/tap").get(0).params.get("campaign_id"));
        // Data holding quotes reaches the tap script as it was served.
        JSONObject quoted = new JSONObject().put("impression_id", "imp-quoted").put("json",
                new JSONObject().put("ads", new JSONArray().put(new JSONObject().put("data", "{\"ref\":1}"))));
        // Builds a raw ad group for view id 11 by hand and feeds it to a listener made for the
        // name "quoted".
        bridge.new JsAdGroupListener("quoted").onReceiveAds(MidaRexAdGroup.buildFromApiResponse(quoted, 11, false));
        await("the quoted ads", () -> page.ran("('quoted', MidaRex"));
        // The Java literal spells {\\\"ref\\\":1}, so each quote in the data arrives escaped in
        // two rounds.
        assertTrue(page.ran("{\\\\\\\"ref\\\\\\\":1}"));

        bridge.showIconForJS("{\"iconNumber\":2,\"iconPosition\":\"bottom-left\"}");
        IconView icons = awaitShownIcons();
        assertEquals(2, adCount(icons));
        // The iconPosition bottom-left maps to the window gravity BOTTOM|LEFT, and top-right below
        // maps to TOP|RIGHT.
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((WindowManager.LayoutParams) icons.getLayoutParams()).gravity);
        bridge.makeIconOverlayVisibleForJS(true);
        await("visible icons", () -> icons.getVisibility() == View.VISIBLE);
        bridge.changeIconOverlayPositionForJS("top-right");
        await("moved icons", () -> ((WindowManager.LayoutParams) icons.getLayoutParams()).gravity == (Gravity.TOP | Gravity.RIGHT));
        // The stub hands out catalogue ads in turn, so a refresh is expected to serve different
        // html.
        String shown = html(icons);
        bridge.refreshIconForJS();
        await("new icons", () -> !shown.equals(html(icons)));
        bridge.dismissIconForJS();
        await("no icons", () -> overlay(IconView.class) == null);

        bridge.showBannerForJS("{}");
        bridge.showLargeBannerForJS("{\"bannerFitScreenWidth\":true}");
        bridge.showLandscapeBannerForJS("{}");
        // Each of the three show calls adds its own BannerView overlay.
        await("three banners", () -> overlays(BannerView.class).size() == 3);
        bridge.dismissBannerForJS();
        bridge.dismissLargeBannerForJS();
        bridge.dismissLandscapeBannerForJS();
        await("no banners", () -> overlay(BannerView.class) == null);

        // The fullscreen is prepared under view id 2 after the session starts, so it is awaited
        // before being shown.
        await("a prepared fullscreen", () -> AdViewManager.hasOverlays(2));
        bridge.showFullScreenForJS(false);
        await("the fullscreen", () -> overlay(FullscreenView.class) != null);
        bridge.dismissFullScreenForJS();
        await("no fullscreen", () -> overlay(FullscreenView.class) == null);
    }
}
