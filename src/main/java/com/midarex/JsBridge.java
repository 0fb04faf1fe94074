/*
 * Exposes methods to JavaScript in a WebView so page scripts can show, hide, move and refresh
 * overlay ads, request ad groups and report taps. Each show method builds a DTViewConfig from the
 * default config, updates it from a JSON string sent by the page and hands it to the matching
 * MidaRex wrapper. The getAds methods go through loadAds, whose listener later calls back into the
 * WebView from MidaRex.getWebView with a javascript: URL. That URL runs onMidaRexReceiveAds or
 * onMidaRexFailedToReceiveAds. groupToJs, adToJs and escapeJs turn ad data into JavaScript
 * literals, and each ad's tapUrl calls tapForJS back through the bridge.
 */
package com.midarex;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

final class JsBridge  {

    /**
     * startImmediately is passed straight through as the noWait flag.
     */
    @JavascriptInterface
    public void showFullScreenForJS(boolean startImmediately) {
        MidaRex.FullScreen full = new MidaRex.FullScreen(null);
        full.setNoWait(startImmediately);
        full.show();
    }

    @JavascriptInterface
    public void dismissFullScreenForJS() {
        MidaRex.FullScreen.dismiss();
    }

    @JavascriptInterface
    public void showFinishScreenForJS(boolean startImmediately) {
        MidaRex.FinishScreen finish = new MidaRex.FinishScreen(null);
        finish.setNoWait(startImmediately);
        finish.show();
    }

    @JavascriptInterface
    public void dismissFinishScreenForJS() {
        MidaRex.FullScreen.dismiss();
    }

    /**
     * A new DTViewConfig is built from the default config and then updated from the page's JSON
     * for the icon type; the banner show methods below follow the same steps with their own type.
     */
    @JavascriptInterface
    public void showIconForJS(String stringConfig) {
        DTViewConfig config = new DTViewConfig(AdViewManager
                .getDefaultConfig());
        config.setFromJSONString(AdViewManager.TYPE_ICON, stringConfig);
        MidaRex.Icon icon = new MidaRex.Icon(null);
        icon.setConfig(config);
        icon.showOverlay();
    }

    @JavascriptInterface
    public void dismissIconForJS() {
        MidaRex.Icon.dismissOverlay();
    }

    @JavascriptInterface
    public void makeIconOverlayVisibleForJS(boolean visible) {
        MidaRex.Icon.makeOverlayVisible(visible);
    }

    /**
     * The position string from the page is turned into a position value by
     * DTViewConfig.decodePositionFromString before it reaches the overlay.
     */
    @JavascriptInterface
    public void changeIconOverlayPositionForJS(String position) {
        MidaRex.Icon.changeOverlayPosition(DTViewConfig
                .decodePositionFromString(position));
    }

    @JavascriptInterface
    public void refreshIconForJS() {
        MidaRex.Icon.refresh(null);

    }

    @JavascriptInterface
    public void showBannerForJS(String stringConfig) {
        DTViewConfig config = new DTViewConfig(AdViewManager
                .getDefaultConfig());
        config.setFromJSONString(AdViewManager.TYPE_BANNER, stringConfig);
        MidaRex.Banner banner = new MidaRex.Banner(null);
        banner.setConfig(config);
        banner.showOverlay();
    }

    @JavascriptInterface
    public void dismissBannerForJS() {
        MidaRex.Banner.dismissOverlay();
    }

    @JavascriptInterface
    public void makeBannerOverlayVisibleForJS(boolean visible) {
        MidaRex.Banner.makeOverlayVisible(visible);
    }

    @JavascriptInterface
    public void changeBannerOverlayPositionForJS(String position) {
        MidaRex.Banner.changeOverlayPosition(DTViewConfig
                .decodePositionFromString(position));
    }

    @JavascriptInterface
    public void refreshBannerForJS() {
        MidaRex.Banner.refresh(null);

    }

    @JavascriptInterface
    public void showLargeBannerForJS(String stringConfig) {
        DTViewConfig config = new DTViewConfig(AdViewManager
                .getDefaultConfig());
        config.setFromJSONString(AdViewManager.TYPE_LARGE_BANNER, stringConfig);
        MidaRex.LargeBanner largeBanner = new MidaRex.LargeBanner(null);
        largeBanner.setConfig(config);
        largeBanner.showOverlay();
    }

    @JavascriptInterface
    public void dismissLargeBannerForJS() {
        MidaRex.LargeBanner.dismissOverlay();
    }

    @JavascriptInterface
    public void makeLargeBannerOverlayVisibleForJS(boolean visible) {
        MidaRex.LargeBanner.makeOverlayVisible(visible);
    }

    @JavascriptInterface
    public void changeLargeBannerOverlayPositionForJS(String position) {
        MidaRex.LargeBanner.changeOverlayPosition(DTViewConfig
                .decodePositionFromString(position));
    }

    @JavascriptInterface
    public void refreshLargeBannerForJS() {
        MidaRex.LargeBanner.refresh(null);

    }

    @JavascriptInterface
    public void showLandscapeBannerForJS(String stringConfig) {
        DTViewConfig config = new DTViewConfig(AdViewManager
                .getDefaultConfig());
        config.setFromJSONString(AdViewManager.TYPE_LANDSCAPE_BANNER, stringConfig);
        MidaRex.LandscapeBanner landscapeBanner = new MidaRex.LandscapeBanner(
                null);
        landscapeBanner.setConfig(config);
        landscapeBanner.showOverlay();
    }

    @JavascriptInterface
    public void dismissLandscapeBannerForJS() {
        MidaRex.LandscapeBanner.dismissOverlay();
    }

    @JavascriptInterface
    public void makeLandscapeBannerOverlayVisibleForJS(boolean visible) {
        MidaRex.LandscapeBanner.makeOverlayVisible(visible);
    }

    @JavascriptInterface
    public void changeLandscapeBannerOverlayPositionForJS(String position) {
        MidaRex.LandscapeBanner.changeOverlayPosition(DTViewConfig
                .decodePositionFromString(position));
    }

    @JavascriptInterface
    public void refreshLandscapeBannerForJS() {
        MidaRex.LandscapeBanner.refresh(null);

    }

    /**
     * slotName is not used for loading; it is handed to the listener and echoed back with the
     * results, so the page can match a response to its request.
     */
    @JavascriptInterface
    public void getAdsIconForJS(String slotName, String stringConfig) {
        MidaRexLog.logDebugTagged(JsBridge.class.toString(), "getAdsIconForJS is called");

        loadAds(AdViewManager.TYPE_ADS_ICON, slotName, stringConfig);
    }
    
    @JavascriptInterface
    public void getAdsRectangleForJS(String slotName, String stringConfig) {
        MidaRexLog.logDebugTagged(JsBridge.class.toString(), "getAdsRectangleForJS is called");

        loadAds(AdViewManager.TYPE_ADS_RECTANGLE, slotName, stringConfig);
    }
    
    @JavascriptInterface
    public void getAdsBannerForJS(String slotName, String stringConfig) {
        MidaRexLog.logDebugTagged(JsBridge.class.toString(), "getAdsBannerForJS is called");

        loadAds(AdViewManager.TYPE_ADS_BANNER, slotName, stringConfig);
    }
    
    @JavascriptInterface
    public void getAdsLargeBannerForJS(String slotName, String stringConfig) {
        MidaRexLog.logDebugTagged(JsBridge.class.toString(), "getAdsLargeBannerForJS is called");

        loadAds(AdViewManager.TYPE_ADS_LARGE_BANNER, slotName, stringConfig);
    }
    
    @JavascriptInterface
    public void getAdsLandscapeBannerForJS(String slotName, String stringConfig) {
        MidaRexLog.logDebugTagged(JsBridge.class.toString(), "getAdsLandscapeBannerForJS is called");

        loadAds(AdViewManager.TYPE_ADS_LANDSCAPE_BANNER, slotName, stringConfig);
    }
    
    /**
     * Load ads for a specific group slot
     * 
     * @param adsType the type of the ad slot
     */
    private void loadAds(int adsType, String slotName, String config) {

        MidaRex.Ads ads = null;
        // One listener per request, bound to the slot name so each response is labelled with the
        // slot that asked for it.
        MidaRexAdGroupListener listener = new JsAdGroupListener(slotName);

        switch (adsType) {
        case AdViewManager.TYPE_ADS_ICON:
            ads = new MidaRex.AdsIcon(listener);
            break;
        case AdViewManager.TYPE_ADS_RECTANGLE:
            ads = new MidaRex.AdsRectangle(listener);
            break;
        case AdViewManager.TYPE_ADS_BANNER:
            ads = new MidaRex.AdsBanner(listener);
            break;
        case AdViewManager.TYPE_ADS_LARGE_BANNER:
            ads = new MidaRex.AdsLargeBanner(listener);
            break;
        case AdViewManager.TYPE_ADS_LANDSCAPE_BANNER:
            ads = new MidaRex.AdsLandscapeBanner(listener);
            break;
        default:
            break;
        }

        DTViewConfig viewConfig = new DTViewConfig(AdViewManager
                .getDefaultConfig());
        viewConfig.setFromJSONString(adsType, config);

        // get() starts the request, using the ad count taken from the parsed config.
        ads.setAdNumber(viewConfig.getAdNumber()).get();
    }

    
    
    /**
     * Target of the tapUrl built in adToJs. The arguments arrive in the order adToJs writes them
     * and pass unchanged to MidaRexAd.tap.
     */
    @JavascriptInterface
    public void tapForJS(String downloadUrl,
                int campaignId,
                String packageName,
                String impressionId,
                int campaignType,
                String data)
    {
        MidaRexAd.tap(downloadUrl, campaignId, packageName, impressionId, campaignType, data);
    }

    /**
     * Escape quotes
     * 
     * @param in
     *            the string to escape
     * @return the escaped string
     */
    private static String escapeQuotes(String in) {
        // Quotes become HTML entities, e.g. it's becomes it&apos;s; null and empty strings are
        // returned as they are.
        if (in != null && in.length() > 0) {
            return in.replace("'", "&apos;").replace("\"", "&quot;");
        } else {
            return in;
        }
    }

    /**
     * Encode a value as the content of a JavaScript string literal
     * 
     * @param value
     *            the value to encode
     * @return the encoded string
     */
    private static String escapeJs(Object value) {
        // String.valueOf turns null into the text "null", so a missing field reaches the page as
        // that word rather than failing.
        String in = String.valueOf(value);
        StringBuilder out = new StringBuilder(in.length());
        // Each character is escaped so that the result can sit inside either a single- or a
        // double-quoted JavaScript string literal.
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            switch (c) {
            case '\\':
                out.append("\\\\");
                break;
            case '\'':
                out.append("\\'");
                break;
            case '"':
                out.append("\\\"");
                break;
            case '\n':
                out.append("\\n");
                break;
            case '\r':
                out.append("\\r");
                break;
            default:
                // Control characters, angle brackets, percent, ampersand and the separators U+2028
                // and U+2029 become a backslash, a u and four lowercase hex digits. For example,
                // '<' gives backslash-u003c, so none of these characters appear literally in the
                // script.
                if (c < 0x20 || c == '<' || c == '>' || c == '%'
                        || c == '&' || c == '\u2028' || c == '\u2029') {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
                break;
            }
        }
        return out.toString();
    }

    /**
     * Transforms an ad group into a javascript script
     * 
     * @param adGroup adgroup to transform
     * @return A javscript representation of the ad group
     */
    private static String groupToJs(MidaRexAdGroup adGroup) {

        // An empty group gives "MidaRex.createAdGroup([])"; two ads give
        // "MidaRex.createAdGroup([{...},{...}])".
        StringBuilder js = new StringBuilder();
        // The result is a call expression that runs inside the script built by onReceiveAds, not a
        // plain data literal.
        js.append("MidaRex.createAdGroup(");
        
        String separator = "";

        js.append("[");
        // Ads are written in group order; the separator is empty before the first entry and a
        // comma before every later one.
        for (int i = 0; i < adGroup.size(); i++) {
            js.append(separator + adToJs(adGroup.get(i)));
            separator = ",";
        }
        js.append("]");

        js.append(")");

        return js.toString();
    }

    /**
     * Transform an ad into a JavaScript string
     * 
     * @param ad
     *            the ad to transform
     * @return A javascript representation of the ad
     */
    private static String adToJs(MidaRexAd ad) {

        // Builds an object literal with single-quoted string fields. Name and description pass
        // through escapeQuotes before escapeJs, so their quotes reach the page as entity text such
        // as &apos; rather than quote characters.
        StringBuilder js = new StringBuilder();
        String separator = "";

        js.append("{");
        js.append("name:'" + escapeJs(escapeQuotes(ad.getName())) + "',");
        js.append("description:'" + escapeJs(escapeQuotes(ad.getDescription())) + "',");
        // These fields use escapeJs alone, so any quote in them is backslash-escaped and stays a
        // real quote character.
        js.append("category:'" + escapeJs(ad.getCategory()) + "',");
        js.append("packageName:'" + escapeJs(ad.getPackageName()) + "',");
        js.append("imageUrl:'" + escapeJs(ad.getImageUrl()) + "',");
        js.append("screenShotsUrlArray:[");
        // An empty screenshot list gives screenShotsUrlArray:[].
        for (String screenShotUrl : ad.getListScreenShotsUrl()) {
            js.append(separator + "'" + escapeJs(screenShotUrl) + "'");
            separator = ",";
        }
        js.append("],");
        js.append("rating:'" + escapeJs(ad.getRating()) + "',");
        js.append("ratingImageUrl:'" + escapeJs(ad.getRatingImageUrl()) + "',");

        // tap holds a javascript: URL that calls tapForJS with literal arguments. It is escaped
        // again below, so it can sit in the double-quoted tapUrl field. For example, a quote in
        // downloadUrl becomes backslash-quote and then an escaped backslash and quote, which
        // decode back to backslash-quote when the page reads tapUrl.
        StringBuilder tap = new StringBuilder();
        tap.append("javascript:MidaRexJS.tapForJS(");
        tap.append("'" + escapeJs(ad.getDownloadUrl()) + "',");
        // Campaign id and type are numbers and are written without quotes.
        tap.append(ad.getCampaignId() + ",");
        tap.append("'" + escapeJs(ad.getPackageName()) + "',");
        tap.append("'" + escapeJs(ad.getImpressionId()) + "',");
        tap.append(ad.getCampaignType() + ",");
        tap.append("'" + escapeJs(ad.getData()) + "'");
        tap.append(");");

        js.append("tapUrl:\"");
        js.append(escapeJs(tap.toString()));
        js.append("\"");

        js.append("}");

        return js.toString();
    }

    /**
     * An ad group listener to push ads back to javascript
     * 
     * 
     */
    class JsAdGroupListener implements MidaRexAdGroupListener {

        private String slotName = "";

        public JsAdGroupListener(String slotName) {
            super();

            this.slotName = slotName;
        }

        @Override
        public void onReceiveAds(final MidaRexAdGroup adGroup) {
            // The WebView is looked up when the ads arrive, not when they were requested.
            final WebView webView = MidaRex.getWebView();
            if (webView != null) {
                // call javascript asynchronously
                new Thread() {
                    public void run() {

                        final String customScript = ServerSettings.getInstance()
                                .getCustomScript();

                        webView.post(new Runnable() {

                            @Override
                            public void run() {

                                // A missing or empty custom script turns the result into
                                // onFailedToReceiveAds with GET_ERROR_NO_APPLICATION, and the ads
                                // are not delivered.
                                if (customScript != null
                                        && customScript.length() > 0) {
                                    String script = "";
                                    script += "javascript:";
                                    script += "(function(){";
                                    // The custom script is injected only if window.MidaRex is
                                    // absent, so it is defined once per page. The wrapping
                                    // function keeps its locals out of the page's globals.
                                    script += "if (!window.MidaRex) { ";
                                    script += customScript;
                                    script += "\n";
                                    script += "}\n";

                                    // For slot "top" with one ad the script reads:
                                    // javascript:(function(){if (!window.MidaRex) { custom script,
                                    // newline }, newline, onMidaRexReceiveAds('top',
                                    // MidaRex.createAdGroup([{...}]));})();
                                    script += "onMidaRexReceiveAds";
                                    script +="(";
                                    script += "'" + escapeJs(slotName) + "'";
                                    script += ", ";
                                    script += groupToJs(adGroup);
                                    script +=");";
                                                                        
                                    script += "})();";

                                     // The logged script includes the custom script and all ad
                                     // fields.
                                     MidaRexLog.logDebugTagged(JsBridge.class.toString(),"onReceiveAds will call "
                                     + script);                                     
                                    webView.loadUrl(script);
                                } else {
                                    onFailedToReceiveAds(GET_ERROR_NO_APPLICATION);
                                }
                            }
                        });
                    }
                }.start();
            }
        }

        @Override
        public void onFailedToReceiveAds(int errorCode) {
            WebView webView = MidaRex.getWebView();
            if (webView != null) {

                // For slot "top" and error code 2 this gives
                // javascript:onMidaRexFailedToReceiveAds('top', 2); loadUrl then runs on the
                // calling thread, which is the UI thread when reached from onReceiveAds.
                String script = (new StringBuilder()).append(
                        "javascript:onMidaRexFailedToReceiveAds(").append("'")
                .append(escapeJs(slotName)).append("', ").append(errorCode).append(");")
                .toString();

                webView.loadUrl(script);

            }
        }
    }

}
