/*
 * Keeps one boolean under a fixed key in the private mirror_state preferences file. setActive
 * writes it in the background with apply, and isActive reads it, giving false if it was never
 * written.
 */
package helpers;

import android.content.Context;
import android.content.SharedPreferences;

/** Whether a mirroring session is active, kept in the app's preferences. */
public final class MirrorStateHelper {
    private static final String KEY_ACTIVE = "mirror_session_active";

    private MirrorStateHelper() {
    }

    public static void setActive(Context context, boolean active) {
        prefs(context).edit().putBoolean(KEY_ACTIVE, active).apply();
    }

    public static boolean isActive(Context context) {
        return prefs(context).getBoolean(KEY_ACTIVE, false);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mirror_state", Context.MODE_PRIVATE);
    }
}
