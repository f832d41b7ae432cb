package helpers;

import android.Manifest;
import android.app.Activity;

import androidx.core.app.ActivityCompat;

/** Tells a camera permission that the system no longer asks for from one that it still may. */
public final class PermissionStateHelper {
    private PermissionStateHelper() {
    }

    public static boolean isPermanentlyDenied(Activity activity) {
        return !PermissionHelper.isCameraGranted(activity)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
    }
}
