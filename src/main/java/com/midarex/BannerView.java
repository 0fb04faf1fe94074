/*
 * Sizes and places a banner overlay from the view config. The constructor marks the view as an
 * overlay and then calls onPrepare, which copies the banner position into gravity and converts the
 * banner height and width for this view type from dp to pixels, all before prerender runs. A
 * full-width banner uses MATCH_PARENT instead of a fixed width.
 */
package com.midarex;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup.LayoutParams;

final class BannerView extends AbstractDTView {

    protected BannerView(Activity parentActivity, Impression impression, ViewSettings settings,
                                 DTViewConfig config, boolean isVisible, int viewType) {
        super(parentActivity, impression, null, settings, config, viewType);

        overlay = true;
        overlayVisible = isVisible;

        onPrepare(parentActivity, config);
        prerender(parentActivity);
    }

    @Override
    protected void onPrepare(final Context context, DTViewConfig config) {
        // A null config returns early, leaving config, gravity and every size field as the base
        // constructor set them.
        if (config == null) {
            return;
        }
        this.config = config;

        // Set banner position
        gravity = this.config.getBannerPosition();
        // The view and window get the same converted height, so the window wraps the banner
        // exactly.
        height = DeviceUtils.dpToPx(context, displayInfo.getBannerHeight(super.viewType));
        windowHeight = DeviceUtils.dpToPx(context, displayInfo.getBannerHeight(super.viewType));

        // Banners can be full width or a fixed size:
        if (config.isBannerFitScreenWidth()) {
            width = LayoutParams.MATCH_PARENT;
            windowWidth = LayoutParams.MATCH_PARENT;
        } else {
            width = DeviceUtils.dpToPx(context, displayInfo.getBannerWidth(super.viewType));
            windowWidth = DeviceUtils.dpToPx(context, displayInfo.getBannerWidth(super.viewType));
        }
    }

    /**
     * Keys the banner by the hashCode of the resolved activity, so each activity gets its own key.
     * With no resolvable activity the key is null.
     */
    @Override
    protected String getKey() {
        Activity activity = resolveActivity();
        if (activity != null) {
            return String.valueOf(activity.hashCode());
        }
        return null;
    }

    @Override
    protected int getAdWidth() {
        return 1; // banner show a single ad
    }

    @Override
    protected int getAdHeight() { return 0; }
}
