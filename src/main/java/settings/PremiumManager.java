package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.drarirel.R;

import helpers.MirrorStateHelper;

/**
 * The mirroring settings that SettingsFragment edits, read from the default preferences.
 */
public class PremiumManager {
    public static final String KEY_MODE = "connection_mode";
    public static final String KEY_PORT = "port";
    public static final String KEY_QUALITY = "quality";
    public static final String KEY_AUDIO = "audio";
    public static final String KEY_BACKGROUND = "move_to_background";
    public static final String MODE_AUTO = "auto";

    private static PremiumManager instance;

    private final Context context;
    private SharedPreferences prefs;
    private boolean autoMode;
    private int port;
    private int quality;
    private boolean audio;
    private boolean moveToBackground;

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
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void loadSettings() {
        autoMode = MODE_AUTO.equals(prefs.getString(KEY_MODE, MODE_AUTO));
        port = Integer.parseInt(prefs.getString(KEY_PORT, "8080"));
        quality = Integer.parseInt(prefs.getString(KEY_QUALITY, "70"));
        audio = prefs.getBoolean(KEY_AUDIO, false);
        moveToBackground = prefs.getBoolean(KEY_BACKGROUND, false);
    }

    /** Reads the settings again after a screen that may have changed them. */
    public void refreshPremium() {
        loadSettings();
    }

    public boolean isAutoModeAvailable() {
        return autoMode;
    }

    public int getPort() {
        return port;
    }

    public int getQuality() {
        return quality;
    }

    public boolean isAudioEnabled() {
        return audio;
    }

    public boolean shouldMoveToBackground() {
        return moveToBackground;
    }

    public boolean isConnectionAlive() {
        return MirrorStateHelper.isActive(context);
    }
}
