/*
 * Shows the preferences XML as a settings screen. The framework fragment saves changes to the
 * default shared preferences, where PremiumManager reads them.
 */
package settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.drarirel.R;

/** Edits the settings that PremiumManager reads. */
public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
