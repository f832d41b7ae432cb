/*
 * Robolectric tests for the screen mirror, settings, tutorial, about and intro activities, each
 * built fresh with setup(). Analytics events are checked through Logcat lines under the
 * "PremiumHelper" tag, which ShadowLog captures. The settings test checks that values edited
 * through the preference screen are read back by the PremiumManager singleton without reloading
 * it.
 */
package com.drarirel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;

import com.drarirel.R;
import com.drarirel.activities.intro.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import settings.PremiumManager;

/** Screen mirror, settings, tutorial, about and intro. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * True when any captured log under "PremiumHelper" has exactly this message; the logs build up
     * through the test, so an earlier event still counts.
     */
    private static boolean logged(String event) {
        return ShadowLog.getLogsForTag("PremiumHelper").stream().anyMatch(log -> log.msg.equals(event));
    }

    @Test
    public void screenMirrorOpensTheCastSettingsOrSaysItIsUnsupported() {
        ScreenMirrorActivity activity = Robolectric.buildActivity(ScreenMirrorActivity.class).setup().get();
        activity.findViewById(R.id.openCastSettingsButton).performClick();
        assertEquals(Settings.ACTION_CAST_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(logged("cast_settings_opened"));

        // checkActivities(true) makes startActivity throw when nothing resolves the intent, and
        // nothing handles the cast settings action here, so the second click takes the unsupported
        // path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.openCastSettingsButton).performClick();
        assertEquals("Screen mirroring is not supported on this device", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The up button finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsEditWhatPremiumManagerReads() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PremiumManager settings = PremiumManager.getInstance(activity.getApplicationContext());
        settings.initialize();
        // After loading, the defaults are checked: auto mode is available and the port is 8080.
        settings.loadSettings();
        assertTrue(settings.isAutoModeAvailable());
        assertEquals(8080, settings.getPort());

        // Setting values through the fragment's preferences persists them, and the asserts below
        // show PremiumManager picks them up without another loadSettings call; the quality string
        // "40" is read back as the int 40.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        ((ListPreference) fragment.findPreference("connection_mode")).setValue("manual");
        ((EditTextPreference) fragment.findPreference("port")).setText("9000");
        ((ListPreference) fragment.findPreference("quality")).setValue("40");
        assertFalse(settings.isAutoModeAvailable());
        assertEquals(9000, settings.getPort());
        assertEquals(40, settings.getQuality());
    }

    @Test
    public void tutorialPlaysTheIntroAndBackHidesTheControllerFirst() throws Exception {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        VideoView video = activity.findViewById(R.id.videoView);
        // The URI is built from the package name and the raw resource id of the intro video.
        assertEquals("android.resource://com.drarirel/" + R.raw.beta_intro, shadowOf(video).getVideoURIString());

        // No setAccessible is used, so this works only because the field is not private and the
        // test shares the activity's package.
        MediaController controller = (MediaController) TutorialActivity.class.getDeclaredField("mediaController").get(activity);
        // Robolectric's VideoView plays nothing, so it does not anchor the controller as a device's does.
        controller.setAnchorView((View) video.getParent());
        controller.show();
        assertTrue(controller.isShowing());
        // The first back press only hides the showing controller; the second finishes the activity
        // and logs "tutorial_exit".
        activity.onBackPressed();
        assertFalse(controller.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(logged("tutorial_exit"));
    }

    @Test
    public void aboutShowsTheVersionWithAnUpButton() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.app_version_name)).getText().toString());
        // The mask tests the home-as-up display bit alone.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void introReturnsOkWhenFinished() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.helpText)).getText().toString().startsWith("Welcome"));
        // Pressing home on the intro finishes it with RESULT_OK.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
