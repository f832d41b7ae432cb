/*
 * Robolectric tests that drive the splash screen and MainActivity on the main looper. They cover
 * the upgrade offers, the onboarding tour, the notification permission flow, navigation from the
 * cards and the drawer, and back handling. Most tests either mark the tour as seen through open()
 * or trigger it with onWindowFocusChanged, then run queued work with idle(). Paid state is set by
 * writing the library singleton's purchased field by reflection, and the tour overlay is found as
 * the last child of the window's decor view. Native graphics mode lets the first test render the
 * screen to a PNG when asked.
 */
package com.drarirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.drarirel.activities.BrowserMirrorActivity;
import com.drarirel.activities.ScreenMirrorActivity;
import com.drarirel.activities.SettingsActivity;
import com.drarirel.activities.SplashActivity;
import com.drarirel.activities.TutorialActivity;
import com.drarirel.activities.intro.IntroActivity;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.navigation.NavigationView;
import com.zipoapps.premiumhelper.PremiumHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import q5.ResultEvent;

/** Start, main screen, upgrade state, tour, notification permission, cards, drawer, back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    /**
     * The Robolectric application, used for shared preferences and the package manager shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Moves the paused main-looper clock ahead one second and runs every task due by then,
     * including delayed posts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the drawer's slide, which Robolectric's windows never draw. */
    private static void settle(DrawerLayout drawer) {
        // Ten rounds of advancing the clock a second and calling computeScroll step the drawer's
        // slide forward. The last idle runs callbacks queued by the final step.
        for (int i = 0; i < 10; i++) {
            idle();
            drawer.computeScroll();
        }
        idle();
    }

    /** Test code alone may make the billing stand-in answer paid. */
    private static void setPaid() throws Exception {
        // Sets the private purchased field on the PremiumHelper.C() instance. Later screens in the
        // same test then see the paid state.
        Field purchased = PremiumHelper.class.getDeclaredField("purchased");
        purchased.setAccessible(true);
        purchased.set(PremiumHelper.C(), true);
    }

    private MainActivity open() {
        // The tour has been seen, so that it does not cover the screen.
        app.getSharedPreferences("com.drarirel.SHOWCASE_PREFS", 0).edit().putBoolean("com.drarirel.SHOWCASE_PREFS", true).commit();
        // The preference was written with commit, which is synchronous, so it is stored before
        // setup takes the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private static String startedClass(MainActivity main) {
        // Takes the next started intent off the queue, so each call uses up one start; it fails if
        // nothing was started.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    private static TapTargetView tour(MainActivity main) {
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // Overlays added to the decor view sit after its content, so the last child is the tour
        // while it shows; null means no tour.
        View last = decor.getChildAt(decor.getChildCount() - 1);
        return last instanceof TapTargetView ? (TapTargetView) last : null;
    }

    private static String tourText(MainActivity main) throws Exception {
        // Reads the overlay's private description field by reflection. tour(main) must not be null
        // here, or the field read throws.
        Field description = TapTargetView.class.getDeclaredField("description");
        description.setAccessible(true);
        return description.get(tour(main)).toString();
    }

    @Test
    public void launcherGoesThroughTheSplashToTheMainScreen() throws Exception {
        // setup() runs create, start, resume and visible. The logo starts invisible and the title
        // is set to all caps.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.imageView).getVisibility());
        assertTrue(((TextView) splash.findViewById(R.id.pHAppTitle)).isAllCaps());

        // One second of queued work lets the splash start the main screen and finish itself.
        idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The stand-in hands the main screen its start-up result: unpaid, so the prompt waits.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // A null request means no permission was asked for at all during setup.
        assertNull(shadowOf(main).getLastRequestedPermission());

        // Only when run with a screenshot system property naming a file does the test write the
        // rendered main screen there; otherwise it ends here.
        String screenshot = System.getProperty("screenshot");
        if (screenshot != null) {
            View screen = main.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and native graphics mode makes draw
            // produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    @Test
    public void mainScreenShowsDrawerVersionAndCards() {
        MainActivity main = open();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The drawer header is expected to show the version name 1.0.
        assertEquals("1.0", ((TextView) nav.getHeaderView(0).findViewById(R.id.app_version_name)).getText().toString());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        ArrayList<View> toggle = new ArrayList<>();
        // The toolbar's drawer toggle has no id to look up, so it is found by its content
        // description.
        main.findViewById(R.id.toolbar).findViewsWithText(toggle, "Open navigation drawer", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        toggle.get(0).performClick();
        settle(drawer);
        assertTrue(drawer.isOpen());

        // Each click is followed by startedClass or getNextStartedActivity, which takes that start
        // off the queue before the next card is checked.
        main.findViewById(R.id.browser).performClick();
        assertEquals(BrowserMirrorActivity.class.getName(), startedClass(main));
        main.findViewById(R.id.screen_mirror).performClick();
        assertEquals(ScreenMirrorActivity.class.getName(), startedClass(main));
        main.findViewById(R.id.rate_item).performClick();
        // The rate card opens the store page built from the package name.
        assertEquals("https://play.google.com/store/apps/details?id=com.drarirel",
                shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.btn_help_favorite).performClick();
        // The help and info buttons each show an AlertDialog, told apart by their titles.
        assertEquals("Help", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        main.findViewById(R.id.btn_info).performClick();
        assertEquals("Disclaimer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        main.findViewById(R.id.upgrade_item).performClick();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        // Besides the dialog, the paywall is checked through the PremiumHelper log line naming its
        // source.
        assertTrue(ShadowLog.getLogsForTag("PremiumHelper").stream().anyMatch(log -> log.msg.equals("paywall_shown_main_activity")));
    }

    @Test
    public void upgradeOffersFollowThePurchaseOnResume() throws Exception {
        // The controller is kept so that the same activity can be paused and resumed later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertEquals(View.VISIBLE, main.findViewById(R.id.upgrade_item).getVisibility());
        assertTrue(menu.findItem(R.id.menu_remove_ads).isVisible());
        assertEquals("Upgrade to premium", ((TextView) main.findViewById(R.id.text_upgrade)).getText().toString());

        setPaid();
        // The offers are read again on resume. One pause and resume after setPaid hides the
        // upgrade card and the remove-ads item and switches the label to rating.
        controller.pause().resume();
        assertEquals(View.GONE, main.findViewById(R.id.upgrade_item).getVisibility());
        assertFalse(menu.findItem(R.id.menu_remove_ads).isVisible());
        assertEquals("Rate the app", ((TextView) main.findViewById(R.id.text_upgrade)).getText().toString());
    }

    @Test
    public void tourIsShownOnceAndItsEndAsksForNotifications() throws Exception {
        // The tour preference is not set here, so this first activity shows the tour.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The focus call starts the tour, and idle lets its overlay appear.
        main.onWindowFocusChanged(true);
        idle();
        // When unpaid, the tour text ends by announcing the notification prompt.
        assertTrue(tourText(main).endsWith("We will then ask to show notifications."));
        // Clicking the overlay ends the tour, and that end requests POST_NOTIFICATIONS.
        tour(main).performClick();
        idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // The first tour's end stores it as seen, so a new activity given focus adds no overlay.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.onWindowFocusChanged(true);
        assertNull(tour(again));
    }

    @Test
    public void paidStartAsksAtOnceAndTheTourSaysNoMore() throws Exception {
        // The paid state must be set before the activity is built, so that start-up sees it.
        setPaid();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onWindowFocusChanged(true);
        idle();
        // The paid tour text stops after the mirroring hint and leaves out the notification
        // sentence.
        assertEquals("Tap here to show your screen in a browser on the same Wi-Fi.", tourText(main));
        // Passing a ResultEvent to onResult makes the paid screen ask for the permission at once,
        // with no tour end needed.
        main.onResult(new ResultEvent());
        assertNotNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void deniedNotificationsShowRationaleToastAndSettings() throws Exception {
        // The paid state makes onResult ask right away, so the permission flow runs without a
        // tour.
        setPaid();
        MainActivity main = open();
        // With a rationale allowed, onResult first shows the explanation dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        main.onResult(new ResultEvent());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allow notifications", shadowOf(rationale).getTitle().toString());
        // Its positive button makes the real request. deny then answers it with a refusal, which
        // ends in a toast.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        deny(main);
        assertEquals("Notifications are not allowed", ShadowToast.getTextOfLatestToast());

        // Without a rationale, a refusal leads to a dialog that offers the app's settings page.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, false);
        main.onResult(new ResultEvent());
        deny(main);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The settings button opens this app's details screen in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    private static void deny(MainActivity main) {
        // Answers the last request with its own request code and permissions, but denied, as the
        // system would.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
    }

    @Test
    public void drawerItemsOpenTheirScreensAndCloseTheDrawer() {
        MainActivity main = open();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // items and opened are parallel arrays. Each menu item is paired with what it should
        // start: a class name, a data URL or an action.
        int[] items = {R.id.menu_settings, R.id.menu_new, R.id.menu_PersonalizeIntro, R.id.menu_other_apps,
                R.id.menu_rating, R.id.menu_share, R.id.menu_privacy};
        String[] opened = {SettingsActivity.class.getName(), TutorialActivity.class.getName(), IntroActivity.class.getName(),
                "https://play.google.com/store/apps/developer?id=YOUR_DEVELOPER_NAME",
                "https://play.google.com/store/apps/details?id=com.drarirel", Intent.ACTION_CHOOSER,
                "https://example.com/privacy-policy"};
        for (int i = 0; i < items.length; i++) {
            // The drawer is opened without animation, so the close that each item causes is the
            // only slide settle has to run.
            drawer.openDrawer(GravityCompat.START, false);
            menu.performIdentifierAction(items[i], 0);
            settle(drawer);
            assertFalse(drawer.isOpen());
            // Settings at index 0 and the intro at index 2 are started for a result, with codes
            // 8001 and 14001. The other items use startActivity, which the shadow records with -1.
            assertEquals(i == 0 ? 8001 : i == 2 ? 14001 : -1, shadowOf(main).getNextStartedActivityForResult().requestCode);
            Intent intent = shadowOf(main).getNextStartedActivity();
            // The start is named by its component if it has one, otherwise its data URL, otherwise
            // its action; sharing gives ACTION_CHOOSER.
            String what = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : intent.getData() != null ? intent.getDataString() : intent.getAction();
            assertEquals(opened[i], what);
        }
        // Remove ads opens the paywall dialog, as the upgrade card does.
        menu.performIdentifierAction(R.id.menu_remove_ads, 0);
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backClosesTheDrawerFirstThenExits() {
        MainActivity main = open();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // The first back only closes the open drawer. The second reaches the library's exit check,
        // and the activity finishes.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isOpen());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
