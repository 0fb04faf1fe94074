/*
 * Checks icon and banner views placed in a layout, both from builders and from an inflated XML
 * layout. Each shows ads once attached, XML attributes reach the view's config, and removing all
 * views releases the overlays of types 1, 3 and 4.
 */
package com.midarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;

public class InlineViewTest extends SdkTestBase {

    /**
     * The container holds the SDK's view as its first child, and this returns null until that
     * child has been added.
     */
    private static AbstractDTView content(DTViewContainer container) {
        return container.getChildCount() > 0 ? (AbstractDTView) container.getChildAt(0) : null;
    }

    private static boolean shows(DTViewContainer container) {
        return content(container) != null && shownHtml(content(container)) != null;
    }

    @Test
    public void inlineViewsFromCodeAndXmlShowAdsUntilDetached() {
        startSession(false);
        LinearLayout page = new LinearLayout(activity);
        activity.setContentView(page);

        MidaRexIcon icon = new MidaRex.Icon(activity).setIconNumber(2).build();
        MidaRexBanner banner = new MidaRex.Banner(activity).build();
        page.addView(icon);
        page.addView(banner);
        await("the inline icons and banner", () -> shows(icon) && shows(banner));
        assertEquals(2, adCount(content(icon)));
        assertEquals(1, adCount(content(banner)));

        ViewGroup inflated = (ViewGroup) LayoutInflater.from(activity).inflate(
                activity.getResources().getIdentifier("inline_ads", "layout", activity.getPackageName()), page, false);
        MidaRexIcon xmlIcon = (MidaRexIcon) inflated.getChildAt(0);
        MidaRexBanner xmlBanner = (MidaRexBanner) inflated.getChildAt(1);
        MidaRexBanner themedBanner = (MidaRexBanner) inflated.getChildAt(2);
        page.addView(inflated);
        await("the inflated icons and banners", () -> shows(xmlIcon) && shows(xmlBanner) && shows(themedBanner));
        // The third inflated banner reports view type 3 and the second reports 4 with
        // fit-screen-width on, while the XML icon's number, orientation and size come back from
        // its config.
        assertEquals(3, content(themedBanner).getViewType());
        DTViewConfig iconConfig = content(xmlIcon).getConfig();
        assertEquals(3, iconConfig.getIconNumber());
        assertEquals(LinearLayout.VERTICAL, iconConfig.getIconOrientation());
        assertEquals(60, iconConfig.getIconSize());
        assertEquals(3, adCount(content(xmlIcon)));
        assertEquals(4, content(xmlBanner).getViewType());
        assertTrue(content(xmlBanner).getConfig().isBannerFitScreenWidth());

        // In the layout editor the view only paints black, attached or not.
        MidaRexBanner preview = new MidaRexBanner(activity, null) {
            @Override
            public boolean isInEditMode() {
                return true;
            }
        };
        page.addView(preview);
        page.removeView(preview);

        page.removeAllViews();
        // Types 1, 3 and 4 are the icon and banner types used above, and none of them may stay
        // registered once the views are detached.
        await("released views", () -> !AdViewManager.hasOverlays(1) && !AdViewManager.hasOverlays(3)
                && !AdViewManager.hasOverlays(4));
    }
}
