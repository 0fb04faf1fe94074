package com.midarex;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The device check that runs outside test mode: a device on which anything of the server's
 * checklist is found (a running process, an executable on the PATH, a file or an installed
 * package) may only be used in test mode.
 */
final class EnvironmentChecks {

    /**
     * @return false when an entry of the checklist is found; true without a checklist
     */
    protected static boolean isSafeEnvironment(Context context, ServerSettings settings) {
        if (settings == null || settings.getChecklist("processes") == null) {
            return true;
        }
        return !(hasProcess(context, settings.getChecklist("processes"))
                || hasExecutable(settings.getChecklist("executables"))
                || hasFile(settings.getChecklist("files"))
                || hasPackage(context, settings.getChecklist("package_names")));
    }

    private static boolean hasProcess(Context context, List<String> patterns) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (String pattern : patterns) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (Pattern.compile(pattern).matcher(process.processName).find()) {
                        return found("process", process.processName);
                    }
                }
            }
        }
        return false;
    }

    private static boolean hasExecutable(List<String> names) {
        String path = System.getenv("PATH");
        if (path != null) {
            for (String name : names) {
                for (String directory : path.split(File.pathSeparator)) {
                    if (new File(directory, name).exists()) {
                        return found("executable", directory + "/" + name);
                    }
                }
            }
        }
        return false;
    }

    private static boolean hasFile(List<String> paths) {
        for (String path : paths) {
            if (new File(path).exists()) {
                return found("file", path);
            }
        }
        return false;
    }

    private static boolean hasPackage(Context context, List<String> packageNames) {
        for (String packageName : packageNames) {
            if (DeviceUtils.isPackageInstalled(context, packageName)) {
                return found("package", packageName);
            }
        }
        return false;
    }

    private static boolean found(String kind, String name) {
        MidaRexLog.logDebugTagged(EnvironmentChecks.class.toString(), "Checklist " + kind + " found: " + name);
        return true;
    }
}
