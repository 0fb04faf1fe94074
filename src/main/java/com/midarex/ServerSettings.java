package com.midarex;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's settings: the URLs of the API calls, the view and timing settings, the checklist
 * of the environment check and the latest SDK version. They are fetched by isReady and kept until
 * they expire.
 */
final class ServerSettings {

    /**
     * System property holding the URL of the first settings call; later calls use the
     * "features" URL that the settings give.
     */
    protected static final String FEATURES_URL_PROPERTY = "midarex.features_url";

    private static final String EXPIRE_KEY = "expire";
    private static final String URLS_KEY = "urls";
    private static final String SETTINGS_KEY = "settings";
    private static final String CHECKLIST_KEY = "checklist";
    private static final String LATEST_VERSION_KEY = "latest_version";
    private static final String FEATURES_URL_KEY = "features";
    private static final String CUSTOM_SCRIPT_URL_KEY = "custom_script";
    private static final String ADVERTISING_ID_ALLOWED_KEY = "advertising_id_allowed";

    /** The server environment this SDK build talks to; 0 is production. */
    private static final int ENVIRONMENT = 0;

    private static final Object fetchLock = new Object();
    private static volatile ServerSettings instance = null;
    private static volatile boolean testMode = false;

    private final JSONObject urls;
    private final JSONObject settings;
    private final JSONObject checklist;
    private final String latestVersion;
    private final long expiresAt;
    private String customScript = null;

    private ServerSettings(JSONObject data) {
        urls = optObject(data, URLS_KEY);
        settings = optObject(data, SETTINGS_KEY);
        checklist = data.optJSONObject(CHECKLIST_KEY);
        latestVersion = data.optString(LATEST_VERSION_KEY, null);
        expiresAt = System.currentTimeMillis() + data.optLong(EXPIRE_KEY);
    }

    private static JSONObject optObject(JSONObject parent, String key) {
        JSONObject result = parent.optJSONObject(key);
        return result != null ? result : new JSONObject();
    }

    protected static void setTestMode(boolean testMode) {
        ServerSettings.testMode = testMode;
    }

    protected static boolean isTestMode() {
        return testMode;
    }

    /**
     * Fetches the settings unless unexpired ones are held. Runs before any checklist exists, so
     * the call skips requestJson's environment check. A failed fetch keeps the settings held.
     *
     * @return true when settings are held
     */
    protected static boolean isReady() {
        synchronized (fetchLock) {
            ServerSettings current = instance;
            if (current != null && System.currentTimeMillis() < current.expiresAt) {
                return true;
            }
            String url = (current != null) ? current.urls.optString(FEATURES_URL_KEY, null)
                    : System.getProperty(FEATURES_URL_PROPERTY);
            try {
                instance = new ServerSettings(MidaRex.getApiCaller().requestJsonWithTimeouts(url, null, false,
                        TestModeApiClient.CONNECT_TIMEOUT_MS, TestModeApiClient.SOCKET_TIMEOUT_MS));
            } catch (ApiException e) {
                MidaRexLog.logErrorWithCause(ServerSettings.class.toString(), "Failed to fetch the settings", e);
            }
            return instance != null;
        }
    }

    /**
     * @return the settings, or null before the first successful fetch
     */
    protected static ServerSettings getInstance() {
        return instance;
    }

    protected static long getLong(String key) {
        ServerSettings current = instance;
        return (current != null) ? current.settings.optLong(key) : 0;
    }

    protected static int getInt(String key) {
        ServerSettings current = instance;
        return (current != null) ? current.settings.optInt(key) : 0;
    }

    /**
     * Reads an entry of an object setting, e.g. the "x" of "close_button_position".
     */
    protected static int getScopedInt(String scope, String key) {
        ServerSettings current = instance;
        JSONObject scoped = (current != null) ? current.settings.optJSONObject(scope) : null;
        return (scoped != null) ? scoped.optInt(key) : 0;
    }

    /**
     * @return the URL of the API call named key ("tap", "install", "view", ...), or null
     */
    protected static String getUrl(String key) {
        ServerSettings current = instance;
        return (current != null) ? current.urls.optString(key, null) : null;
    }

    protected static int getEnvironment() {
        return ENVIRONMENT;
    }

    protected static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    protected String getLatestVersion() {
        return latestVersion;
    }

    protected boolean isAdvertisingIdAllowed() {
        return settings.optInt(ADVERTISING_ID_ALLOWED_KEY) != 0;
    }

    /**
     * @return the entries of one checklist ("processes", "executables", "files" or
     *         "package_names"), or null when the server sent no checklist
     */
    protected List<String> getChecklist(String kind) {
        if (checklist == null) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        JSONArray entries = checklist.optJSONArray(kind);
        for (int i = 0; entries != null && i < entries.length(); i++) {
            result.add(entries.optString(i));
        }
        return result;
    }

    /**
     * Fetches the custom script once; it must not be called on the UI thread.
     *
     * @return the script, or null when it could not be fetched
     */
    protected synchronized String getCustomScript() {
        if (customScript == null) {
            try {
                customScript = MidaRex.getApiCaller().fetchText(urls.optString(CUSTOM_SCRIPT_URL_KEY, null));
            } catch (ApiException e) {
                MidaRexLog.logErrorWithCause(ServerSettings.class.toString(), "Failed to fetch the custom script", e);
            }
        }
        return customScript;
    }

    /**
     * Logging of a released SDK: messages for the app's developer are shown, the SDK's own debug
     * output only when TestModeApiClient.LOGGING_ENABLED is set.
     */
    static class DefaultSdkInfo implements LogConfig {

        @Override
        public String getTagPrefix() {
            return "MidaRex";
        }

        @Override
        public boolean isVerboseEnabled() {
            return true;
        }

        @Override
        public boolean isMessageLoggingEnabled() {
            return true;
        }

        @Override
        public boolean isDebugEnabled() {
            return TestModeApiClient.LOGGING_ENABLED;
        }
    }
}
