/*
 * Sizes and places an icon strip overlay from the view config. onPrepare takes the icon position
 * as gravity and lays out the configured number of square icons in one row or one column. The view
 * asks for that many ads at the configured size, and it accepts HTML content only when the ad
 * count matches.
 */
package com.midarex;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

final class IconView extends AbstractDTView {

    protected IconView(Activity parentActivity, Impression impression, ViewSettings settings, DTViewConfig config, boolean isVisible) {
        super(parentActivity, impression, null, settings, config, 1);

        // The visibility flag is stored before onPrepare and prerender run.
        overlay = true;
        overlayVisible = isVisible;

        onPrepare(parentActivity, config);
        prerender(parentActivity);
    }

    @Override
    protected void onPrepare(Context context, DTViewConfig config) {
        if (config == null) {
            return;
        }
        this.config = config;

        gravity = this.config.getIconPosition();

        // Use the config to dynamically set some properties of the view:
        int rows = (this.config.getIconOrientation() == LinearLayout.VERTICAL) ? this.config.getIconNumber() : 1;
        // Example: vertical orientation with 3 icons, where 50 dp converts to 100 pixels, gives 3
        // rows and 1 column, so height is 300 and width is 100. Any orientation other than these
        // two constants leaves a single cell.
        int columns = (this.config.getIconOrientation() == LinearLayout.HORIZONTAL) ? this.config.getIconNumber() : 1;
        height = DeviceUtils.dpToPx(context, this.config.getIconSize()) * rows;
        width = DeviceUtils.dpToPx(context, this.config.getIconSize()) * columns;
        // Only the window width is copied from the view. The window height is not set here.
        windowWidth = width;
    }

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
        if (config != null) {
            return config.getIconNumber(); // icon show "icon-number" ads
        }
        return 1;
    }

    @Override
    protected int getAdHeight() {
        if (config != null) {
            return config.getIconSize(); // icon show "icon-size" height ads
        }
        return 0;
    }

    /**
     * Content is ready only when the ad's ad_num equals the configured icon number. A null ad or
     * null config means not ready.
     */
    @Override
    protected boolean isContentReady(Impression.HtmlAd ad) {
        if (ad != null && config != null) {
            return (config.getIconNumber() == ad.getAdNum());
        }
        return false;
    }
}
