package helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** The app's version, read once from the package manager. */
public final class AppInfo {
    private static PackageInfo packageInfo;

    private AppInfo() {
    }

    public static String getVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    public static int getVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }

    /** Drops the cached package info, so the next call reads it again. */
    public static void clearState() {
        packageInfo = null;
    }

    private static PackageInfo packageInfo(Context context) {
        if (packageInfo == null) {
            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return packageInfo;
    }
}
