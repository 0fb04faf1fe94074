package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * STAND-IN for Google Play services' AdvertisingIdClient, which no registry here serves; for
 * tests and the example only. The device's advertising id is a random UUID made on the first
 * call and kept in the app's preferences, with the user's "limit ad tracking" choice beside it.
 */
public final class AdvertisingIdClient {

    /** The preferences file holding the id and the limit ad tracking choice. */
    public static final String PREFERENCES = "advertising_id";
    public static final String ID_KEY = "id";
    public static final String LIMIT_AD_TRACKING_KEY = "limit_ad_tracking";

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (!preferences.contains(ID_KEY)) {
            preferences.edit().putString(ID_KEY, UUID.randomUUID().toString()).commit();
        }
        return new Info(preferences.getString(ID_KEY, null), preferences.getBoolean(LIMIT_AD_TRACKING_KEY, false));
    }
}
