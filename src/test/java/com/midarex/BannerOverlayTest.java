/*
 * Shows the three banner overlay kinds at once and checks the window width, height and gravity
 * each gets. It then checks that moving one kind leaves the others where they are and that each
 * kind is dismissed on its own. Banners are looked up by view type 3, 4 or 5 among the window's
 * views, and count only once they show a page.
 */
package com.midarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;

public class BannerOverlayTest extends SdkTestBase {

    /**
     * Returns the first banner of this view type that already shows html, or null; a banner that
     * is added but still loading counts as absent, so awaits on it also wait for its content.
     */
    private BannerView banner(int type) {
        for (BannerView view : overlays(BannerView.class)) {
            if (view.getViewType() == type && shownHtml(view) != null) {
                return view;
            }
        }
        return null;
    }

    private static WindowManager.LayoutParams window(BannerView view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    @Test
    public void bannersTakeTheServersSizesAndGo() {
        startSession(false);
        new MidaRex.Banner(activity).setBannerPosition(Gravity.TOP).showOverlay();
        new MidaRex.LargeBanner(activity).setBannerFitScreenWidth(true).showOverlay();
        new MidaRex.LandscapeBanner(activity).showOverlay();
        await("three banners", () -> banner(3) != null && banner(4) != null && banner(5) != null);

        assertEquals(320, window(banner(3)).width);
        assertEquals(50, window(banner(3)).height);
        assertEquals(Gravity.TOP, window(banner(3)).gravity);
        // setBannerFitScreenWidth(true) is expected to give MATCH_PARENT instead of a pixel width,
        // and with no position set the large banner sits at the bottom.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window(banner(4)).width);
        assertEquals(100, window(banner(4)).height);
        assertEquals(Gravity.BOTTOM, window(banner(4)).gravity);
        assertEquals(480, window(banner(5)).width);
        assertEquals(32, window(banner(5)).height);
        for (int type = 3; type <= 5; type++) {
            assertEquals(1, adCount(banner(type)));
        }

        MidaRex.LargeBanner.changeOverlayPosition(Gravity.TOP);
        await("a moved large banner", () -> window(banner(4)).gravity == Gravity.TOP);
        // changeOverlayPosition on LargeBanner must leave the type 3 banner's gravity as its
        // builder set it.
        assertEquals(Gravity.TOP, window(banner(3)).gravity);

        MidaRex.Banner.dismissOverlay();
        await("no banner", () -> banner(3) == null);
        assertTrue(banner(4) != null && banner(5) != null);
        MidaRex.LargeBanner.dismissOverlay();
        MidaRex.LandscapeBanner.dismissOverlay();
        await("no banners", () -> overlay(BannerView.class) == null);
    }
}
