package helpers;

import android.Manifest;
import android.app.Activity;

import androidx.core.app.ActivityCompat;

/** The camera permission that the QR scanner needs. */
public final class PermissionHelper {
    static final int REQUEST_CODE_CAMERA = 9100;

    private PermissionHelper() {
    }

    /** Asks for the camera permission when it is not granted yet. */
    public static void checkPermissions(Activity activity) {
        if (!isCameraGranted(activity)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
        }
    }

    public static boolean isCameraGranted(Activity activity) {
        return AppActions.hasPermission(activity, Manifest.permission.CAMERA);
    }
}
