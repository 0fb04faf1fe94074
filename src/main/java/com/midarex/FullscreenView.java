/*
 * Builds the fullscreen dialog view. Its window fills the parent, and the dialog side length is a
 * percentage of the smaller screen dimension left below the top of the visible frame. A tap
 * outside the dialog dismisses it with the outside cause. The margin overrides place the numbered
 * buttons around the dialog corners and edges. The key is a constant, so unlike banners and icons
 * it does not depend on the activity.
 */
package com.midarex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import java.util.Map;

final class FullscreenView extends AbstractDTView {

    protected static final String TYPE_NAME = "fullscreen";

    private int topInset = 0;

    protected FullscreenView(Activity parentActivity, Impression impression,
                         Map<Integer, Bitmap> buttons, ViewSettings settings, DTViewConfig config) {
        super(parentActivity, impression, buttons, settings, config, AdViewManager.TYPE_FULLSCREEN);
        windowHeight = LayoutParams.MATCH_PARENT;
        windowWidth = LayoutParams.MATCH_PARENT;
        // width holds the dialog side in pixels. topInset is still 0 at this point, so
        // createLayout reads it from the window's visible frame.
        width = createLayout();

        this.clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                MidaRexLog.logDebugTagged(FullscreenView.this.getClass().toString(), "catch the out of dialog click event");
                dismissForCause(MidaRexListener.DISMISS_OUTSIDE);
            }
        };

        // Alpha of the area outside the dialog, taken from the display info.
        backgroundAlpha = displayInfo.getFullscreenOutsideAlpha();

        prerender(parentActivity);
    }

    /**
     * Example: a 1080x1920 display with a 72-pixel top inset and the default 90 percent gives
     * min(1920 - 72, 1080) = 1080, then 1080 * 90 / 100 = 972 pixels.
     */
    private int createLayout() {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

        // Fullscreen takes up by default 90% of the screen
        int dialogPercent = displayInfo.getFullscreenPercent(AdViewManager.getDefaultConfig().getFullScreenOrientation());
        // A percent of 0 from the display info falls back to 90.
        if(dialogPercent == 0) {
            dialogPercent = 90;
        }

        // The inset is read only while it is still 0, so a later call reuses the stored value.
        if(topInset == 0) {
            topInset = getTopInset();
        }

        // Keep the dialog within the visible display frame, using the smaller side
        int dialogWidth = (Math.min(metrics.heightPixels - topInset, metrics.widthPixels) * dialogPercent) / 100;

        // A zero result is only logged, and the 0 width is still returned to the caller.
        if(dialogWidth == 0) {
            MidaRexLog.logError(this.getClass().toString(),"Error when computing the webview size. parentActivity.getResources().getDisplayMetrics() returned metrics.widthPixels : " + metrics.widthPixels + " and metrics.heightPixels " + metrics.heightPixels);
        }

        return dialogWidth;
    }

    // Top of the visible display frame, in pixels
    private int getTopInset() {
        // The cast requires the view's context to be an Activity. rect.top is where the visible
        // frame starts below any system bar.
        Rect rect= new Rect();
        ((Activity)getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.top;
    }

    @Override
    protected int getMarginLeft(int index, int size) {
        int margin = DeviceUtils.dpToPx(getContext(), displayInfo.getFullscreenMargin());

        // this is the main diagonal button 45° (the "close" button)
        if (index == 0) {
            // Example for the close button with radius 100 and size 40: 100 * sin 45° is about
            // 70.7, which truncates to 70, so side is 30. The margin is then -(30 + 20) - margin +
            // the button x offset, a negative value that shifts the button out across the edge.
            int radius = displayInfo.getFullscreenRadius();
            int side = radius - (int) (radius * Math.sin(Math.toRadians(45)));
            return - (side + size/2) - margin + displayInfo.getButtonX(index);
        }
        else if (index == 1) {
            // The back button is moved outward by its full size plus the margin, plus its x
            // offset.
            return - size - margin + displayInfo.getButtonX(index);
        }
        else if (index == 3 && config.getFullScreenOrientation() != MidaRex.Starter.ORIENTATION_LANDSCAPE) {
            // Outside landscape the fourth button sits at the plain margin. In landscape it falls
            // through to the base placement.
            return margin;
        }
        return super.getMarginLeft(index, size);
    }

    @Override
    protected int getMarginRight(int index, int size) {
        int margin = DeviceUtils.dpToPx(getContext(), displayInfo.getFullscreenMargin());

        if (index == 2) {
            // The finish button mirrors index 1 on the right side: its full size plus the margin
            // outward, plus its x offset.
            return - size - margin + displayInfo.getButtonX(index);
        }
        else if (index == 4 && config.getFullScreenOrientation() != MidaRex.Starter.ORIENTATION_LANDSCAPE) {
            // Outside landscape the fifth button sits at the plain right margin.
            return margin;
        }
        return super.getMarginRight(index, size);
    }

    @Override
    protected int getMarginTop(int index, int size) {
        if ((index == 2) || (index == 1)) {
            // The back and finish buttons take their top margin directly from the configured y
            // offset.
            return displayInfo.getButtonY(index);
        }
        return super.getMarginTop(index, size);
    }

    @Override
    protected int getMarginBottom(int index, int size) {
        // this is the main diagonal button 45° (the "close" button)
        if (index == 0) {
            int radius = displayInfo.getFullscreenRadius();
            // This is the vertical counterpart of the left-margin corner offset, computed with
            // cosine and combined with the button's y offset.
            int side = radius - (int) (radius * Math.cos(Math.toRadians(45)));
            return - (side + size/2) - DeviceUtils.dpToPx(getContext(), displayInfo.getFullscreenMargin()) + displayInfo.getButtonY(index);
        }
        return super.getMarginBottom(index, size);
    }

    @Override
    protected String getKey() {
        return TYPE_NAME;
    }

    @Override
    protected int getAdWidth() {
        return 5;
    }

    @Override
    protected int getAdHeight() { return 0; }
}
