package com.midarex;

import java.util.HashMap;
import java.util.Map;

/**
 * View settings loaded from the configuration
 * 
 */
final class ViewSettings {

    /** Fullscreen percent map */
    private Map<Integer, Integer> fullscreenPercents = new HashMap<Integer, Integer>();
    /** Close button reference density */
    private int closeButtonRefDensity;
    /** Animation timeout */
    private int animationTimeOut;
    /** Fullscreen corner radius */
    private int fullscreenRadius;
    /** Fullscreen margin */
    private int fullscreenMargin;
    /** Fullscreen outside alpha */
    private int fullscreenOutsideAlpha;

    /** Close button x position */
    private int closeButtonX;
    /** Close button y position */
    private int closeButtonY;
    /** Back button x position */
    private int backButtonX;
    /** Back button y position */
    private int backButtonY;
    /** Finish button x position */
    private int finishButtonX;
    /** Finish button y position */
    private int finishButtonY;

    /** Back landscape button x position */
    private int backLandscapeButtonX;
    /** Back landscape button y position */
    private int backLandscapeButtonY;
    /** Finish landscape button x position */
    private int finishLandscapeButtonX;
    /** Finish landscape button y position */
    private int finishLandscapeButtonY;

    /** Normal banner size */
    private Map<String, Integer> bannerSize = new HashMap<String, Integer>();
    /** Large banner size */
    private Map<String, Integer> largeBannerSize = new HashMap<String, Integer>();
    /** Landscape banner size */
    private Map<String, Integer> landscapeBannerSize = new HashMap<String, Integer>();

    /**
     * Create the settings
     * 
     */
    protected ViewSettings() {
        // All values are read once here, so later changes to ServerSettings are not seen by this
        // instance.
        loadValues();
    }

    /**
     * Get close button reference display density
     * 
     * @return close button reference display density
     */
    protected int getCloseButtonRefDensity() {
        return closeButtonRefDensity;
    }

    /**
     * Get animation timeout
     * 
     * @return animation timeout
     */
    protected int getAnimationTimeOut() {
        return animationTimeOut;
    }

    /**
     * Get fullscreen margin
     * 
     * @return fullscreen margin
     */
    protected int getFullscreenMargin() {
        return fullscreenMargin;
    }

    /**
     * Get fullscreen percent
     * 
     * @param key
     *            key
     * @return fullscreen percent
     */
    protected int getFullscreenPercent(int key) {
        // Keys 1 to 3 are filled by loadValues. Any other key yields 0 rather than null.
        return fullscreenPercents.get(key) != null ? fullscreenPercents
                .get(key) : 0;
    }

    /**
     * Get fullscreen radius
     * 
     * @return fullscreen radius
     */
    protected int getFullscreenRadius() {
        return fullscreenRadius;
    }

    /**
     * Get fullscreen outside alpha
     * 
     * @return fullscreen outside alpha
     */
    protected int getFullscreenOutsideAlpha() {
        return fullscreenOutsideAlpha;
    }

    /**
     * Get the x position of a button
     * 
     * @param key
     *            button key
     * @return x
     */
    protected int getButtonX(int key) {
        // Keys 0 to 4 select close, back, finish, back landscape and finish landscape; any other
        // key gives 0.
        int result = 0;
        switch (key) {
        case 0:
            result = closeButtonX;
            break;
        case 1:
            result = backButtonX;
            break;
        case 2:
            result = finishButtonX;
            break;
        case 3:
            result = backLandscapeButtonX;
            break;
        case 4:
            result = finishLandscapeButtonX;
            break;
        }
        return result;
    }

    /**
     * Get the y position of a button
     * 
     * @param key
     *            button key
     * @return y
     */
    protected int getButtonY(int key) {
        // Same key mapping as getButtonX.
        int result = 0;
        switch (key) {
        case 0:
            result = closeButtonY;
            break;
        case 1:
            result = backButtonY;
            break;
        case 2:
            result = finishButtonY;
            break;
        case 3:
            result = backLandscapeButtonY;
            break;
        case 4:
            result = finishLandscapeButtonY;
            break;
        }
        return result;
    }

    /**
     * Get banner width
     * 
     * @param type
     *            banner type
     * @return width
     */
    protected int getBannerWidth(int type) {
        // Types 3, 4 and 5 match the banner ad types DTViewContainer uses; other types give 0.
        switch (type) {
        case AdViewManager.TYPE_BANNER:
            return bannerSize.get("width");
        case AdViewManager.TYPE_LARGE_BANNER:
            return largeBannerSize.get("width");
        case AdViewManager.TYPE_LANDSCAPE_BANNER:
            return landscapeBannerSize.get("width");
        }
        return 0;
    }

    /**
     * Get banner height
     * 
     * @param type
     *            banner type
     * @return height
     */
    protected int getBannerHeight(int type) {
        // Same type mapping as getBannerWidth.
        switch (type) {
        case AdViewManager.TYPE_BANNER:
            return bannerSize.get("height");
        case AdViewManager.TYPE_LARGE_BANNER:
            return largeBannerSize.get("height");
        case AdViewManager.TYPE_LANDSCAPE_BANNER:
            return landscapeBannerSize.get("height");
        }
        return 0;
    }

    /**
     * Load values
     */
    private void loadValues() {
        // The keys are the fullscreen orientations: auto holds the general percent, portrait and
        // landscape their own; getFullscreenPercent reads them by orientation.
        Map<Integer, Integer> percents = new HashMap<Integer, Integer>();
        percents.put(MidaRex.Starter.ORIENTATION_AUTO, ServerSettings.getInt("fullscreen_percent"));
        percents.put(MidaRex.Starter.ORIENTATION_PORTRAIT,
                ServerSettings.getInt("fullscreen_portrait_percent"));
        percents.put(MidaRex.Starter.ORIENTATION_LANDSCAPE,
                ServerSettings.getInt("fullscreen_landscape_percent"));
        // Each map is filled locally and only then assigned, so the field never holds a partly
        // filled map.
        fullscreenPercents = percents;

        closeButtonRefDensity = ServerSettings.getInt("close_button_ref_density");
        animationTimeOut = ServerSettings.getInt("animation_time_out");
        fullscreenRadius = ServerSettings.getInt("fullscreen_radius");
        fullscreenMargin = ServerSettings.getInt("fullscreen_margin");
        fullscreenOutsideAlpha = ServerSettings.getInt("fullscreen_outside_alpha");

        // Each button position is read as the "x" and "y" entries of one scoped setting.
        closeButtonX = ServerSettings.getScopedInt("close_button_position", "x");
        closeButtonY = ServerSettings.getScopedInt("close_button_position", "y");

        backButtonX = ServerSettings.getScopedInt("back_button_position", "x");
        backButtonY = ServerSettings.getScopedInt("back_button_position", "y");

        finishButtonX = ServerSettings.getScopedInt("finish_button_position", "x");
        finishButtonY = ServerSettings.getScopedInt("finish_button_position", "y");

        backLandscapeButtonX = ServerSettings.getScopedInt(
                "back_landscape_button_position", "x");
        backLandscapeButtonY = ServerSettings.getScopedInt(
                "back_landscape_button_position", "y");

        finishLandscapeButtonX = ServerSettings.getScopedInt(
                "finish_landscape_button_position", "x");
        finishLandscapeButtonY = ServerSettings.getScopedInt(
                "finish_landscape_button_position", "y");

        // The getters look these up by "width" and "height", so those map keys must not change.
        Map<String, Integer> bannerSizeMap = new HashMap<String, Integer>();
        bannerSizeMap.put("width", ServerSettings.getScopedInt("banner", "width"));
        bannerSizeMap
                .put("height", ServerSettings.getScopedInt("banner", "height"));
        bannerSize = bannerSizeMap;

        Map<String, Integer> largeBannerSizeMap = new HashMap<String, Integer>();
        largeBannerSizeMap.put("width",
                ServerSettings.getScopedInt("large-banner", "width"));
        largeBannerSizeMap.put("height",
                ServerSettings.getScopedInt("large-banner", "height"));
        largeBannerSize = largeBannerSizeMap;

        Map<String, Integer> landscapeBannerSizeMap = new HashMap<String, Integer>();
        landscapeBannerSizeMap.put("width",
                ServerSettings.getScopedInt("landscape-banner", "width"));
        landscapeBannerSizeMap.put("height",
                ServerSettings.getScopedInt("landscape-banner", "height"));
        landscapeBannerSize = landscapeBannerSizeMap;
    }
}
