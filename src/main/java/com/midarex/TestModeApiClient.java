/*
 * An ApiClient that adds a fixed set of device and app parameters to every request and refuses
 * requests on devices that fail a one-time environment check. The constructor gathers these values
 * once (advertising id, OS string, screen metrics, package name) into fields that
 * appendCommonParams and getUserAgent reuse. requestJson validates the URL, runs checkTestMode,
 * then delegates with timeouts read from server settings. The private builders below return
 * hand-written JSON response bodies: a config with URLs, timing settings and environment
 * checklists, and ad payloads whose HTML comes from asset files through getDummyHtml.
 */
package com.midarex;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

final class TestModeApiClient extends ApiClient {

    protected static final boolean LOGGING_ENABLED = false;
    protected static final boolean CACHING_ENABLED = false;
    protected static final boolean RETRY_ENABLED = false;
    protected static final boolean VERBOSE_ENABLED = false;

    protected static final long POLL_INTERVAL_MS = 2000;

    protected static final int CONNECT_TIMEOUT_MS = 15000;
    protected static final int SOCKET_TIMEOUT_MS = 15000;

    protected static final int REFRESH_INTERVAL_MS = 15000;

    /**
     * When true, checkTestMode reruns the environment check on every request instead of only on
     * the first one.
     */
    protected static final boolean CHECK_ENABLED = false;

    private static final String EMPTY_KEY = "";
    private static final String ENV_KEY = "env";
    private static final String MEDIA_CODE_KEY = "media_code";
    private static final String PACKAGE_NAME_KEY = "package_name";
    private static final String LOCALE_KEY = "locale";
    private static final String TIME_KEY = "time";
    private static final String ORIENTATION_KEY = "orientation";

    private static final String BUILD_MODEL_KEY = "build_model";

    private static final String ANDROID_ID_KEY = "android_id";
    private static final String GOOGLE_AID_KEY = "google_aid";
    private static final String GOOGLE_AD_TRACKING_KEY = "google_ad_tracking";
    private static final String EMPTY_VALUE = "";

    private static final String SCREEN_DPI_KEY = "screen_dpi";
    private static final String SCREEN_LAYOUT_KEY = "screen_layout";
    private static final String SCREEN_SIZE_KEY = "screen_size";

    protected static final String TEST_MODE_KEY = "test";
    private String mediaCode = null;
    /**
     * Read from Settings.Secure the first time appendCommonParams needs it, then reused.
     */
    private String androidId = null;
    private String googleAid = null;
    private boolean adTrackingLimited = false;
    /**
     * OS release and SDK level joined by semicolons; sent as a request parameter and also placed
     * in the user agent.
     */
    private String systemInfo = null;
    private int screenDpi = 0;
    private int screenLayout = 0;
    /**
     * Width and height digits concatenated without a separator, so 720 by 1280 gives 7201280.
     */
    private String screenSize = null;
    private String packageName = null;

    private Activity activity = null;
    /**
     * Each flag is flipped by every getDummyHtml call for its ad type.
     */
    private boolean iconToggled = false;
    private boolean fullScreenToggled = false;

    private AssetManager assets = null;
    /**
     * checkTestMode caches the environment check in these two; both start true when
     * ServerSettings.isTestMode() is true at construction, so the check never runs.
     */
    private boolean testModeChecked = false;
    private boolean testModeAllowed = false;

    protected TestModeApiClient(Activity currentActivity, String mediaCode) {
        // Copy all the context.
        this.activity = currentActivity;

        // Get media key
        this.mediaCode = mediaCode;

        // Get Google AID and advertising tracking info
        this.googleAid = AdvertisingIdHandler.getInstance(currentActivity).getAdvertisingId();
        // Both advertising values are stored once here, so later changes are not picked up by this
        // client.
        this.adTrackingLimited = AdvertisingIdHandler.getInstance(currentActivity).isLimitAdTracking();

        // Build the OS version string
        StringBuilder systemInfoBuilder = new StringBuilder();
        if (Build.VERSION.RELEASE != null) {
            systemInfoBuilder.append(Build.VERSION.RELEASE);
        }
        // For example, release 4.4 on SDK 19 gives 4.4;19; and a null release gives ;19;.
        systemInfoBuilder.append(";").append(Build.VERSION.SDK_INT).append(";");
        this.systemInfo = systemInfoBuilder.toString();

        // Get Display.metrics
        final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        this.screenDpi = metrics.densityDpi;
        // The mask keeps only the size class bits: 1 small, 2 normal, 3 large, 4 xlarge, 0
        // undefined.
        this.screenLayout = (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        this.screenSize = metrics.widthPixels + "" + metrics.heightPixels;

        // Get packagename
        this.packageName = activity.getPackageName();

        disableKeepAliveOnOldSdk();

        // In test mode the environment check is skipped.
        if (ServerSettings.isTestMode()) {
            this.testModeChecked = true;
            this.testModeAllowed = true;
        }

    }

    @Override
    protected JSONObject requestJson(String absoluteUrl, List<NameValuePair> params, boolean showDeviceIds) throws ApiException {
        // Validate URL
        validateUrl(absoluteUrl);

        // Check if this device may be used
        checkTestMode();

        // connection_time_out and socket_time_out come from server settings; the mock config sets
        // both to 60000.
        return requestJsonWithTimeouts(absoluteUrl, params, showDeviceIds, ServerSettings.getInt("connection_time_out"),
                ServerSettings.getInt("socket_time_out"));
    }

    protected Bitmap fetchBitmap(String absoluteUrl) throws ApiException {
        // Uses the same timeouts as requestJson, but runs neither the URL check nor the
        // environment check.
        return fetchBitmap(absoluteUrl, ServerSettings.getInt("connection_time_out"),
                ServerSettings.getInt("socket_time_out"));
    }

    /*
     * Test mode
     */
    /**
     * Runs the environment check once and throws if the device may not be
     * used outside test mode. Concurrent first requests wait for that check.
     * 
     * @throws ApiException
     */
    private synchronized void checkTestMode() throws ApiException {
        // With CHECK_ENABLED false only the first call runs EnvironmentChecks; because
        // testModeChecked is set first, an exception from the check leaves the device refused on
        // later calls.
        if (CHECK_ENABLED || !testModeChecked) {
            testModeChecked = true;
            testModeAllowed = EnvironmentChecks.isSafeEnvironment(activity, ServerSettings.getInstance());
        }
        if (!testModeAllowed) {
            MidaRexLog.logVerbose("This device can only be used in test mode");
            // Once the check has failed, every later call throws here, since the outcome is never
            // recomputed while CHECK_ENABLED is false.
            throw new ApiException("This device can only be used in test mode", false);
        }
    }

    @Override
    protected String postForm(String absoluteUrl, List<NameValuePair> params, boolean showDeviceIds, int connectTimeout,
            int readTimeout) throws ApiException {
        return super.postForm(absoluteUrl, params, showDeviceIds, connectTimeout, readTimeout);
    }

    /**
     * Appends the common request parameters to the list.
     */
    @Override
    protected void appendCommonParams(List<NameValuePair> params, boolean showDeviceIds) {

        params.add(new BasicNameValuePair(EMPTY_KEY, "1.1.1"));
        params.add(new BasicNameValuePair(ENV_KEY, String.valueOf(ServerSettings.getEnvironment())));
        params.add(new BasicNameValuePair(MEDIA_CODE_KEY, this.mediaCode));
        // This is the configured full-screen orientation from AdViewManager's default config, not
        // the device's current orientation.
        params.add(new BasicNameValuePair(ORIENTATION_KEY, String.valueOf(AdViewManager.getDefaultConfig()
                .getFullScreenOrientation())));
        // Locale.toString gives forms such as en_US.
        params.add(new BasicNameValuePair(LOCALE_KEY, Locale.getDefault().toString()));

        params.add(new BasicNameValuePair(BUILD_MODEL_KEY, Build.MODEL));

        if (showDeviceIds) {
            // Send Android id only if there is no Google advertisement id, or
            // google
            // advertisement Id cannot be shared
            if (googleAid == null || googleAid.length() == 0 || !ServerSettings.getInstance().isAdvertisingIdAllowed()) {
                // Cached in the field so the content resolver is queried only once.
                if (androidId == null) {
                    androidId = Settings.Secure.getString(activity.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                }
                params.add(new BasicNameValuePair(ANDROID_ID_KEY, androidId));
            } else {
                params.add(new BasicNameValuePair(GOOGLE_AID_KEY, googleAid));
            }
            // Sent as 1 when ad tracking is limited and 0 otherwise, and only together with the
            // device ids.
            params.add(new BasicNameValuePair(GOOGLE_AD_TRACKING_KEY, adTrackingLimited ? String.valueOf(1)
                    : String.valueOf(0)));
        }

        params.add(new BasicNameValuePair(EMPTY_KEY, systemInfo));

        if (ServerSettings.isTestMode()) {
            // Because this adds test=1, Campaign.getParams leaves out its own test pair in this
            // mode.
            params.add(new BasicNameValuePair(TEST_MODE_KEY, String.valueOf(1)));
        }

        params.add(new BasicNameValuePair(SCREEN_DPI_KEY, String.valueOf(screenDpi)));
        params.add(new BasicNameValuePair(SCREEN_LAYOUT_KEY, String.valueOf(screenLayout)));
        params.add(new BasicNameValuePair(SCREEN_SIZE_KEY, screenSize));
        params.add(new BasicNameValuePair(PACKAGE_NAME_KEY, packageName));

        // Each request carries the time it was built, with the zone offset in the colon form
        // produced by DeviceUtils.
        params.add(new BasicNameValuePair(TIME_KEY, DeviceUtils.currentTimestamp()));
    }

    @Override
    protected String getConsumerKey() {

        char[] array = new char[] { 
        };

        for (int i = 0; i < array.length; i++) {
            array[i] = (char) (array[i] ^ '*');
        }

        return String.valueOf(array);
    }

    @Override
    protected String getConsumerSecret() {

        char[] array = new char[] { 
        };

        for (int i = 0; i < array.length; i++) {
            array[i] = (char) (array[i] ^ '*');
        }

        return String.valueOf(array);
    }

    @Override
    protected String getUserAgent() {
        // For example, systemInfo 4.4;19; gives MidaRexSDK ver1.1.1 (4.4;19;) Android followed by
        // ServerSettings.getOsVersion(); there is no space between ver and the version.
        StringBuffer userAgent = new StringBuffer("MidaRexSDK ver");
        userAgent.append("1.1.1");

        userAgent.append(" ");
        userAgent.append("(" + systemInfo + ")");
        userAgent.append(" ");
        userAgent.append("Android");
        userAgent.append(" ");
        userAgent.append(ServerSettings.getOsVersion());
        return userAgent.toString();
    }

    @Override
    protected String getSdkVersion() {
        return "1.1.1";
    }

    /**
     * Mock config response.
     */
    private String getConfigJson() {
        // All values, numbers included, are JSON strings. The settings block uses the same key
        // names that requestJson, fetchBitmap and Campaign.getDuration look up through
        // ServerSettings. The checklist block holds regex-escaped process names, executable names,
        // file paths and package names.
        return "{" 
        + "    \"code\" : \"200\","
        + "    \"message\" : \"OK\","
        + "    \"data\" : {"
        + "\t\t\"expire\":\"3600000\","
        + "        \"urls\": {"
        + "           \"tap\":\"https://tap\","
        + "\t\t\t\"install\":\"https://install\","
        + "           \"features\":\"https://features\","
        + "\t\t\t\"view\":\"https://view\","
        + "\t\t\t\"impression\":\"https://impression\""
        + "\t\t},"

        + "\t\t\"settings\": {"
        + "\t\t\t\"connection_time_out\":\"60000\","
        + "\t\t\t\"socket_time_out\":\"60000\","
        + "\t\t\t\"features_max_retry\":\"3\","
        + "\t\t\t\"version_check_interval\":\"1000000\", "
        + "\t\t\t\"check_loop_interval\":\"15000\", "
        + "\t\t\t\"install_check_period\":\"604800000\", "
        + "\t\t\t\"icon_timing_refresh\":\"15000\","
        + "\t\t\t\"animation_time_out\":\"3000\",\n"

        // Fulscreen values
        + "\t\t\t\"fullscreen_radius\":\"10\",\n"
        + "\t\t\t\"fullscreen_percent\":\"85\", \n"
        + "\t\t\t\"fullscreen_portrait_percent\":\"90\", \n"
        + "\t\t\t\"fullscreen_landscape_percent\":\"120\", \n"
        + "\t\t\t\"fullscreen_outside_alpha\":\"100\",\n"
        + "\t\t\t\"fullscreen_margin\":\"5\",\n"
        + "\t\t\t\"fullscreen_timing_refresh\":\"15000\",\n"

        + "\t\t\t\"banner_timing_refresh\":\"15000\",\n"
        + "\t\t\t\"close_button_position\": { "
        + "\t\t\t\t\"x\":\"0\","
        + "\t\t\t\t\"y\":\"0\""
        + "\t\t\t},"
        + "\t\t\t\"back_button_position\": { "
        + "\t\t\t\t\"x\":\"0\","
        + "\t\t\t\t\"y\":\"0\""
        + "\t\t\t},"
        + "\t\t\t\"finish_button_position\": { "
        + "\t\t\t\t\"x\":\"0\","
        + "\t\t\t\t\"y\":\"0\""
        + "\t\t\t},"
        + "\t\t\t\"back_landscape_button_position\": { "
        + "\t\t\t\t\"x\":\"0\","
        + "\t\t\t\t\"y\":\"0\""
        + "\t\t\t},"
        + "\t\t\t\"finish_landscape_button_position\": { "
        + "\t\t\t\t\"x\":\"0\","
        + "\t\t\t\t\"y\":\"0\""
        + "\t\t\t},"
        + "\t\t\t\"close_button_ref_density\":\"240\""
        + "\t\t},   "

        + "\t\t\"checklist\": {"
        + "\t\t\t\"processes\": ["
        + "\t\t\t\t\"com\\.bluestacks\\.\", "
        + "\t\t\t\t\"com\\.noshufou\\.android\\.su\", "
        + "\t\t\t\t\"eu\\.chainfire\\.supersu\", "
        + "\t\t\t\t\"eu\\.chainfire\\.mobileodin\" "
        + "\t\t\t],"
        + "\t\t\t\t\"executables\": ["
        + "\t\t\t\t\"su\","
        + "\t\t\t\t\"sudo\""
        + "\t\t\t],"
        + "\t\t\t\"files\": ["
        + "\t\t\t\t\"/system/app/Superuser.apk\","
        + "\t\t\t\t\"/system/app/SuperSU.apk\""
        + "\t\t\t],"
        + "\t\t\t\"package_names\": ["
        + "\t\t\t\t\"com.bluestacks.settings\""
        + "\t\t\t]"
        + "\t\t},"

        + "\t\t\"latest_version\" : \"0.0.1\"" + "   \t}"
        + "}";
    }

    /**
     * Mock response with empty data.
     */
    private String getEmptyDataJson() {
        // A minimal success body with code 200, message OK and an empty data object;
        // getEmptyResultJson and getEmptyResponse return the same text.
        return "{" + "    \"code\" : \"200\"," + "    \"message\" : \"OK\","
                + "    \"data\" : {"
                + "\t}" + "}";
    }

    private String getEmptyResultJson() {
        return "{" + "    \"code\" : \"200\"," + "    \"message\" : \"OK\"," + "    \"data\" : {" + "\t}"
                + "}";
    }

    /**
     * Each of the five ad-type keys gets the same non-empty campaign lists from
     * getCampaignsJson(false).
     */
    private String getAdsJson() {
        return "{" + "    \"code\" : \"200\"," + "    \"message\" : \"OK\"," + "    \"data\" : {"
                + "\t\t\"fullscreen\":" + getCampaignsJson(false) + ","
                + "\t\t\"banner\":" + getCampaignsJson(false) + ","
                + "\t\t\"large-banner\":" + getCampaignsJson(false) + ","
                + "\t\t\"landscape-banner\":" + getCampaignsJson(false) + ","
                + "\t\t\"icon\":" + getCampaignsJson(false)
                + "\t}" + "}";
    }

    /**
     * Generates those campaign objects
     */
    private String getCampaignsJson(boolean shouldBeEmpty) {
        // Builds the text of a JSON object with cpi_campaigns and cpc_campaigns arrays; true
        // leaves both arrays empty, and false fills each with the same two package name and
        // campaign id entries.
        String data = "\t{"
                + "\t\t\"cpi_campaigns\" : [";

        // append the campaigns
        if (!shouldBeEmpty) {
            data += "   \t\t{\"package_name\" : \"com.sample2\", \"campaign_id\" : \"123\"},"
                    + "    \t\t{\"package_name\": \"com.midarex.test\", \"campaign_id\" : \"456\"}";
        }

        // End CPI and start CPC
        data += "   \t ],"
                + "\t\t\"cpc_campaigns\" : [";

        // append the campaigns
        if (!shouldBeEmpty) {
            data += "   \t\t{\"package_name\" : \"com.sample2\", \"campaign_id\" : \"123\"},"
                    + "    \t\t{\"package_name\": \"com.midarex.test\", \"campaign_id\" : \"456\"}";
        }
        // End JSON
        data += "\t\t]"
                + "\t}";

        return data;
    }

    private String getHtmlAdsJson(int adType) {
        // 75 random bits printed in base 32 give at most 15 digits (75 / 5 bits per digit); the
        // same id is shared by every html entry and by the top-level impression_id.
        final String impressionId = new BigInteger(75, new SecureRandom()).toString(32);
        // The impression lists four positions of types 1 and 2, and its campaign ids 123 and 456
        // match those in getCampaignsJson.
        return "{" + "    \"code\" : \"200\"," + "    \"message\" : \"OK\"," + "    \"data\" : {"
                + "    \"htmls\" : [ {"
                + "       \"ad_num\" : \"4\","
                + "       \"ad_size\" : \"65\","
                + "        \"html\" : " + getDummyHtml(adType, impressionId)
                + "     }, {"
                + "       \"ad_num\" : \"4\","
                + "       \"ad_size\" : \"65\","
                + "        \"html\" : " + getDummyHtml(adType, impressionId)
                + "     }, {"
                + "   \"ad_num\" : \"5\","
                + "       \"ad_size\" : \"65\","
                + "        \"html\" : " + getDummyHtml(adType, impressionId)
                + "     }, {"
                + "   \"ad_num\" : \"1\","
                + "       \"ad_size\" : \"65\","
                + "        \"html\" : " + getDummyHtml(adType, impressionId)
                + "     }, {"
                + "       \"ad_num\" : \"3\","
                + "       \"ad_size\" : \"65\","
                + "        \"html\" : " + getDummyHtml(adType, impressionId)
                + "     }],"
                + "    \"impression_id\" : \"" + impressionId + "\","
                + "    \"impression\" : {"
                + " \"view_id\" :\"2\","
                + " \"apps\" : ["
                + "            {\"position\" : \"1\", \"type\" : \"1\", \"campaign_id\" : \"123\"},"
                + "  {\"position\" : \"2\", \"type\" : \"1\", \"campaign_id\" : \"456\"},"
                + "  {\"position\" : \"3\", \"type\" : \"2\", \"campaign_id\" : \"789\"},"
                + "            {\"position\" : \"4\", \"type\" : \"2\", \"campaign_id\" : \"444\"}"
                + "        ]"
                + "    },"
                + "    \"close_button_url\" : " + JSONObject.quote("") + ","
                + "    \"back_button_url\" : " + JSONObject.quote("http://i39.tinypic.com/307nbex_th.png")
                + ","
                + "    \"finish_button_url\" : " + JSONObject.quote("") + ","
                + "    \"back_landscape_button_url\" : "
                + JSONObject.quote("http://i43.tinypic.com/w4651_th.png") + ","
                + "    \"finish_landscape_button_url\" : " + JSONObject.quote("") + ","
                + "    \"width\" : {}"
                + "}"
                + "}";
    }

    private String getEmptyResponse() {
        return "{" + "    \"code\" : \"200\"," + "    \"message\" : \"OK\"," + "    \"data\" : {"
                + "\t}" + "}";
    }

    private String getDummyHtml(int adType, String pimpressionId) {
        try {
            String filename = "dummyFullScreen.html";
            // Fullscreen and any unlisted type keep dummyFullScreen.html; icons use
            // newDummyIcon.html, and the three banner types use dummyBanner.html.
            if (adType == AdViewManager.TYPE_FULLSCREEN) {
                fullScreenToggled = !fullScreenToggled;

            } else if (adType == AdViewManager.TYPE_ICON) {
                filename = "newDummyIcon.html";
                iconToggled = !iconToggled;
            } else if (adType == AdViewManager.TYPE_BANNER || adType == AdViewManager.TYPE_LARGE_BANNER || adType == AdViewManager.TYPE_LANDSCAPE_BANNER) {
                filename = "dummyBanner.html";
            }

            MidaRexLog.logDebugTagged(this.getClass().toString(), "We displayed the dummy file " + filename);
            InputStream in = this.assets.open(filename);
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            in.close();
            // JSONObject.quote escapes the HTML and wraps it in quotes, so it can be spliced into
            // the surrounding JSON text as a string value.
            return JSONObject.quote(new String(buffer));
        } catch (IOException e) {
            MidaRexLog.logError(this.getClass().toString(),
                    "You need to put the dummy html file in the assets folder of your test app");
        }
        return "";
    }

}
