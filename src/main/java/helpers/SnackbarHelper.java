/*
 * Builds snackbars from a message string resource and a duration in seconds, which make converts
 * to milliseconds.
 */
package helpers;

import android.graphics.Color;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/** Snackbars shown for the given number of seconds. */
public final class SnackbarHelper {
    private SnackbarHelper() {
    }

    public static void showActionSnackbar(View view, int message, int seconds, String action, View.OnClickListener listener) {
        make(view, message, seconds).setAction(action, listener).show();
    }

    public static void showErrorSnackbar(View view, int message, int seconds) {
        Snackbar snackbar = make(view, message, seconds);
        // A fixed dark red background is the only thing that sets errors apart from info
        // snackbars.
        snackbar.getView().setBackgroundColor(Color.rgb(183, 28, 28));
        snackbar.show();
    }

    public static void showInfoSnackbar(View view, int message, int seconds) {
        make(view, message, seconds).show();
    }

    private static Snackbar make(View view, int message, int seconds) {
        // A positive duration counts as milliseconds, so 3 seconds becomes 3000. A value of 0
        // seconds gives 0, which Snackbar reads as LENGTH_LONG.
        return Snackbar.make(view, message, seconds * 1000);
    }
}
