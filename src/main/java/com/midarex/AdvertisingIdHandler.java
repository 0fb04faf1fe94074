package com.midarex;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * The advertising id of Google Play services, reached by reflection so that an app without Play
 * services runs: it then has no id, and requests carry the android_id instead. It is read once,
 * off the UI thread.
 */
final class AdvertisingIdHandler {

    private static final String CLIENT_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    private static AdvertisingIdHandler instance = null;

    private String advertisingId = null;
    private boolean limitAdTracking = false;

    private AdvertisingIdHandler(Context context) {
        try {
            Method getInfo = Class.forName(CLIENT_CLASS).getMethod("getAdvertisingIdInfo", Context.class);
            Object info = getInfo.invoke(null, context);
            if (info != null) {
                advertisingId = (String) info.getClass().getMethod("getId").invoke(info);
                limitAdTracking = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
            }
        } catch (ClassNotFoundException e) {
            MidaRexLog.logDebugTagged(AdvertisingIdHandler.class.toString(), "Google Play services are not available");
        } catch (Exception e) {
            MidaRexLog.logErrorWithCause(AdvertisingIdHandler.class.toString(), "Failed to get the advertising id", e);
        }
    }

    protected static synchronized AdvertisingIdHandler getInstance(Context context) {
        if (instance == null) {
            instance = new AdvertisingIdHandler(context);
        }
        return instance;
    }

    protected String getAdvertisingId() {
        return advertisingId;
    }

    protected boolean isLimitAdTracking() {
        return limitAdTracking;
    }
}
