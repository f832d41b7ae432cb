package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.drarirel.R;

import helpers.MirrorStateHelper;

/**
 * The mirroring settings that SettingsFragment edits, read from the default preferences each time,
 * so that a change made on the settings screen counts at once.
 */
public class PremiumManager {
    private static PremiumManager instance;

    private final Context context;
    private SharedPreferences prefs;

    private PremiumManager(Context context) {
        this.context = context;
    }

    public static synchronized PremiumManager getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new PremiumManager(context);
        }
        return instance;
    }

    /** Writes the defaults of the settings screen for the settings not set yet. */
    public void initialize() {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
    }

    public void loadSettings() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Takes up the settings again after a screen that may have changed them. */
    public void refreshPremium() {
        loadSettings();
    }

    public boolean isAutoModeAvailable() {
        return "auto".equals(prefs.getString("connection_mode", "auto"));
    }

    public int getPort() {
        return Integer.parseInt(prefs.getString("port", "8080"));
    }

    public int getQuality() {
        return Integer.parseInt(prefs.getString("quality", "70"));
    }

    public boolean isAudioEnabled() {
        return prefs.getBoolean("audio", false);
    }

    public boolean shouldMoveToBackground() {
        return prefs.getBoolean("move_to_background", false);
    }

    public boolean isConnectionAlive() {
        return MirrorStateHelper.isActive(context);
    }
}
