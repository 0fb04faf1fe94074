/*
 * Stateless static helpers that read device and screen state through an Android Context. Campaign
 * uses isPackageInstalled to decide whether an install report can go out, and TestModeApiClient
 * stamps each request with currentTimestamp. The remaining helpers convert density-independent
 * pixels and report whether the app is in front and the screen usable.
 */
package com.midarex;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class DeviceUtils {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss(Z)";
    
    protected static int dpToPx(Context context, int dp) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dp * scale + 0.5f);
    }
    
    protected static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // Only NameNotFoundException is treated as not installed; any other returned entry
            // counts as installed.
            pm.getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    protected static String currentTimestamp() {
        Date now = new Date(System.currentTimeMillis());
        String nowString = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(now);

        // Insert a colon into the zone offset, e.g. (+0900) becomes (+09:00)
        return nowString.substring(0, nowString.length() - 3) + ":" + nowString.substring(nowString.length() - 3);
    }
    
    protected static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();

        if (runningAppProcesses == null) return false;

        String packageName = context.getPackageName();

        for (ActivityManager.RunningAppProcessInfo process : runningAppProcesses) {
            // The process name must equal the package name exactly, so a secondary process whose
            // name has a colon suffix does not count as foreground.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns true if the keyguard is not showing and the screen is on.
     */
    protected static boolean isDeviceInteractive(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            // Keyguard is showing
            return false;
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if(!powerManager.isScreenOn()) {
            return false;
        }
        
        return true;
    }
}
