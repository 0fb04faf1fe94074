/*
 * Takes one icon overlay through its life: shown with three icons of size 60 placed bottom-left,
 * made visible and invisible, moved top-right, refreshed and dismissed. A second overlay built
 * with setLoadOnCreate(false) then makes no view request until load is called.
 */
package com.midarex;

import static org.junit.Assert.assertEquals;

import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;

public class IconOverlayTest extends SdkTestBase {

    @Test
    public void iconOverlayShowsMovesRefreshesAndGoes() throws Exception {
        startSession(false);
        new MidaRex.Icon(activity).setIconNumber(3).setIconSize(60).setIconOrientation(LinearLayout.VERTICAL)
                .setIconPosition(Gravity.BOTTOM | Gravity.LEFT).showOverlay();
        IconView icons = awaitShownIcons();
        assertEquals(3, adCount(icons));
        // The groups of the view request for view type 1 are keyed by the activity's hashCode and
        // carry the builder's values as strings.
        JSONObject group = viewGroups(1).getJSONObject(String.valueOf(activity.hashCode()));
        assertEquals("3", group.getString("ad_nums"));
        assertEquals("60", group.getString("ad_sizes"));
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((WindowManager.LayoutParams) icons.getLayoutParams()).gravity);

        MidaRex.Icon.makeOverlayVisible(true);
        await("visible icons", () -> icons.getVisibility() == View.VISIBLE);
        MidaRex.Icon.makeOverlayVisible(false);
        await("hidden icons", () -> icons.getVisibility() == View.INVISIBLE);

        MidaRex.Icon.changeOverlayPosition(Gravity.TOP | Gravity.RIGHT);
        await("moved icons", () -> ((WindowManager.LayoutParams) icons.getLayoutParams()).gravity == (Gravity.TOP | Gravity.RIGHT));

        String page = html(icons);
        MidaRex.Icon.refresh(activity);
        await("new icons", () -> !page.equals(html(icons)));

        MidaRex.Icon.dismissOverlay();
        await("no icons", () -> overlay(IconView.class) == null);

        int requests = server.requests("/view").size();
        new MidaRex.Icon(activity).setLoadOnCreate(false).showOverlay();
        await("empty icons", () -> overlay(IconView.class) != null);
        // Half a second of looping gives a load time to start, so an unchanged count of view
        // requests shows that none was sent.
        idleFor(500);
        assertEquals(requests, server.requests("/view").size());
        MidaRex.Icon.load(activity);
        // With no icon number set on the builder, the loaded page holds one ad.
        assertEquals(1, adCount(awaitShownIcons()));
    }
}
