/*
 * Runs the app's home screen: a navigation drawer plus cards that open browser mirroring, screen
 * mirroring, the paywall, rating, and help and disclaimer dialogs. onCreate sets up premium state
 * first, then the permission requester, the drawer, the view fields and the click listeners, in
 * that order, because the listeners and the upgrade toggle in onResume use fields that bindViews
 * fills. A first-run tap-target walkthrough starts from window focus changes and is gated by a
 * flag in private preferences. When it ends, or when a result event arrives and AppActions does
 * not defer, notification permission is requested on Android 13 and later.
 */
package com.drarirel;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.facebook.ads;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.navigation.NavigationView;
import com.drarirel.activities.BrowserMirrorActivity;
import com.drarirel.activities.ScreenMirrorActivity;
import com.drarirel.activities.SettingsActivity;
import com.drarirel.activities.TutorialActivity;
import com.drarirel.activities.intro.IntroActivity;
import com.zipoapps.permissions.PermissionRequester;

import startup.InitHelper;

import settings.PremiumManager;

import helpers.AppActions;
import helpers.AppInfo;

import q5.ResultEvent;
import q5.ResultListener;

/**
 * Besides drawer item clicks, the activity receives result events through onResult, which may
 * trigger the notification permission request.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ResultListener {
    private PremiumManager premiumManager;
    private SharedPreferences prefs;
    private PermissionRequester permissionRequester;
    private DrawerLayout drawerLayout;
    private CardView browserCard;
    private CardView screenMirrorCard;
    private CardView upgradeCard;
    private CardView rateCard;
    private MenuItem upgradeMenuItem;
    private TextView upgradeText;
    private ImageView helpIcon;
    private ImageView infoIcon;

    /**
     * Request codes tell results apart in onActivityResult; only the intro code is acted on, and a
     * settings result just reaches super.
     */
    private final static int REQUEST_CODE_SETTINGS = 8001;
    private final static int REQUEST_CODE_INTRO = 14001;
    /**
     * The same string serves as the preferences file name and as the key of the boolean that
     * records whether the walkthrough was shown.
     */
    private final static String SHOWCASE_ID = "com.drarirel.SHOWCASE_PREFS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so it runs ahead of the activity's own setup and layout.
        ads.get(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The instance is kept in a field so onActivityResult can refresh it later; initialize and
        // loadSettings run before any screen setup.
        premiumManager = PremiumManager.getInstance(getApplicationContext());
        premiumManager.initialize();
        premiumManager.loadSettings();

        // Force portrait orientation when the resource flag is set
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        InitHelper.init(this);

        prefs = getSharedPreferences(SHOWCASE_ID, MODE_PRIVATE);

        // Built once for POST_NOTIFICATIONS, with onPermissionDenied and two lambdas that pass the
        // rationale title, notification description and button strings registered on it;
        // requestNotificationPermission later calls d() on this instance, so it must exist before
        // any request path runs.
        permissionRequester = new PermissionRequester(this, Manifest.permission.POST_NOTIFICATIONS)
                .j(this::onPermissionDenied)
                .n(permissionRequester -> permissionRequester.g(
                        R.string.location_permission_rationale_title,
                        R.string.notification_permission_rationale_desc,
                        R.string.ok))
                .l((permissionRequester, allPermissionsGranted) ->
                        permissionRequester.f(
                                R.string.location_permission_rationale_title,
                                R.string.notification_permission_rationale_desc,
                                R.string.ok,
                                R.string.cancel));

        // setupNavigationDrawer assigns drawerLayout, and bindViews fills the card and icon
        // fields; setupClickListeners dereferences those fields, so it must come last.
        setupNavigationDrawer();
        bindViews();
        setupClickListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Premium status is read again on every return to this screen, so a change made elsewhere
        // shows up without recreating the activity.
        updateUpgradeVisibility();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on focus gain and on loss; view bounds are only meaningful once the window is laid
        // out, and the stored flag stops the walkthrough from being shown again.
        showShowcaseIfNeeded();
    }

    @Override
    public void onResult(@NonNull ResultEvent result) {
        // When AppActions says to defer, nothing is requested here; the walkthrough callbacks
        // still request permission once it ends.
        if (!AppActions.shouldDeferPermissionRequest()) {
            requestNotificationPermission();
        }
    }

    private void setupClickListeners() {
        browserCard.setOnClickListener(this::openBrowserMirror);
        screenMirrorCard.setOnClickListener(this::openScreenMirror);
        upgradeCard.setOnClickListener(this::onUpgradeClick);
        rateCard.setOnClickListener(this::openFeedback);
        helpIcon.setOnClickListener(this::showHelpDialog);
        infoIcon.setOnClickListener(this::showDisclaimerDialog);
    }

    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // skip the request, as do devices that already hold it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !AppActions.hasPermission(this, Manifest.permission.POST_NOTIFICATIONS)) {
            permissionRequester.d();
        }
    }

    private void setupNavigationDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        // Registering the toggle makes the toolbar icon follow drawer slides, and syncState
        // matches the icon to the drawer's current open or closed state.
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The menu_new item gets a custom action view; the null check lets a menu without that
        // item pass.
        MenuItem menuItem = navigationView.getMenu().findItem(R.id.menu_new);

        if (menuItem != null) {
            menuItem.setActionView(R.layout.menu_new_item_view);
        }

        // The first header view holds the version label, which is filled only if the header
        // contains that TextView.
        View headerLayout = navigationView.getHeaderView(0);
        TextView appVersionName = headerLayout.findViewById(R.id.app_version_name);

        if (appVersionName != null) {
            appVersionName.setText(AppInfo.getVersionName(this));
        }
    }

    private void showShowcaseIfNeeded() {
        // A missing key reads as false, so a fresh install shows the walkthrough once.
        if (!(prefs.getBoolean(SHOWCASE_ID, false))) {
            ImageView btnWifi = findViewById(R.id.imageViewWifi);
            ImageView btnSettings = findViewById(R.id.imageViewSettings);

            Rect wifiRect = new Rect();
            Rect settingsRect = new Rect();

            // Screen-coordinate bounds of the two icons become the highlight areas, so the targets
            // line up with the real buttons.
            btnWifi.getGlobalVisibleRect(wifiRect);
            btnSettings.getGlobalVisibleRect(settingsRect);

            TapTargetSequence sequence = new TapTargetSequence(this);
            // Both branches highlight the same two icons, and only the description strings differ,
            // chosen by the same defer flag used in onResult.
            if (AppActions.shouldDeferPermissionRequest()) {
                sequence.targets(
                        TapTarget.forBounds(
                                wifiRect,
                                getString(R.string.showcase_title_wifi),
                                getString(R.string.showcase_title_wifi_desc))
                                .transparentTarget(true),
                        TapTarget.forBounds(
                                settingsRect,
                                getString(R.string.settings),
                                getString(R.string.showcase_desc_settings))
                                .transparentTarget(true)
                );
            } else {
                sequence.targets(
                        TapTarget.forBounds(
                                wifiRect,
                                getString(R.string.showcase_title_wifi),
                                getString(R.string.showcase_title_wifi_desc2))
                                .transparentTarget(true),
                        TapTarget.forBounds(
                                settingsRect,
                                getString(R.string.settings),
                                getString(R.string.showcase_desc_settings2))
                                .transparentTarget(true)
                );
            }
            // Finishing and cancelling both lead to the permission request, so it follows the
            // walkthrough however it ends; individual steps do nothing.
            sequence.listener(new TapTargetSequence.Listener() {
                @Override
                public void onSequenceCanceled(TapTarget lastTarget) {
                    requestNotificationPermission();
                }

                @Override
                public void onSequenceFinish() {
                    requestNotificationPermission();
                }

                @Override
                public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

                }
            });

            sequence.start();
            // The flag is written right after start rather than on finish, so an interrupted
            // walkthrough is not repeated; apply updates the in-memory value at once, so the next
            // focus change already reads true.
            prefs.edit().putBoolean(SHOWCASE_ID, true).apply();
        }
    }

    private void updateUpgradeVisibility() {
        // For premium users both upgrade entry points, the drawer item and the card, are hidden,
        // and the shared label switches to the rating text.
        if (AppActions.isPremium()) {
            upgradeMenuItem.setVisible(false);
            upgradeCard.setVisibility(View.GONE);
            upgradeText.setText(R.string.rate);
        } else {
            upgradeMenuItem.setVisible(true);
            upgradeCard.setVisibility(View.VISIBLE);
            upgradeText.setText(R.string.upgrade_to_premium);
        }
    }

    private void openPaywall() {
        AppActions.openPaywall(this, "main_activity");
    }

    private void bindViews() {
        browserCard = findViewById(R.id.browser);
        screenMirrorCard = findViewById(R.id.screen_mirror);
        upgradeCard = findViewById(R.id.upgrade_item);
        rateCard = findViewById(R.id.rate_item);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // This drawer entry is the same remove-ads item that onNavigationItemSelected routes to
        // the paywall.
        upgradeMenuItem = navigationView.getMenu().findItem(R.id.menu_remove_ads);
        upgradeText = findViewById(R.id.text_upgrade);
        helpIcon = findViewById(R.id.btn_help_favorite);
        infoIcon = findViewById(R.id.btn_info);
    }

    private void onPermissionDenied(PermissionRequester permissionRequester) {
        Toast.makeText(this, R.string.location_permission_missing, Toast.LENGTH_SHORT).show();
    }

    private void openBrowserMirror(View view) {
        Intent intent = new Intent(this, BrowserMirrorActivity.class);
        startActivity(intent);
    }

    private void openScreenMirror(View view) {
        Intent intent = new Intent(this, ScreenMirrorActivity.class);
        startActivity(intent);
    }

    private void onUpgradeClick(View view) {
        openPaywall();
    }

    private void openFeedback(View view) {
        AppActions.rateApp(this);
    }

    private void showHelpDialog(View view) {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.help)
                .setMessage(R.string.dialog_help_message)
                .setPositiveButton(R.string.ok,
                        (dialog, id) -> dismissHelpDialog(dialog, id))
                .show();
    }

    /**
     * Static because it only needs the dialog it is given; the positive button just closes the
     * dialog.
     */
    private static void dismissHelpDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    private void showDisclaimerDialog(View view) {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.disclaimer_title)
                .setMessage(R.string.disclaimer_description)
                .setPositiveButton(R.string.ok,
                        (dialog, id) -> dismissDisclaimerDialog(dialog, id))
                .show();
    }

    private static void dismissDisclaimerDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; otherwise leaving depends on AppActions.canExit, and
        // when that returns false the press is consumed and nothing happens.
        if (drawerLayout.isOpen()) {
            drawerLayout.close();
        } else if (AppActions.canExit(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the intro refreshes premium state, and the null check
        // covers a result arriving before the manager is set.
        if (requestCode == REQUEST_CODE_INTRO && resultCode == RESULT_OK) {
            if (premiumManager != null) {
                premiumManager.refreshPremium();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        // Each known item id maps to one action; an unknown id does nothing, but the drawer still
        // closes and true is returned, which marks the item selected.
        if (itemId == R.id.menu_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivityForResult(intent, REQUEST_CODE_SETTINGS);
        } else if (itemId == R.id.menu_new) {
            openTutorial();
        } else if (itemId == R.id.menu_other_apps) {
            openOtherApps();
        } else if (itemId == R.id.menu_PersonalizeIntro) {
            openIntro();
        } else if (itemId == R.id.menu_rating) {
            openRating();
        } else if (itemId == R.id.menu_remove_ads) {
            openPaywall();
        } else if (itemId == R.id.menu_share) {
            shareApp();
        } else if (itemId == R.id.menu_privacy) {
            openPrivacyPolicy();
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    private void shareApp() {
        AppActions.shareApp(this);
    }

    private void openOtherApps() {
        AppActions.openOtherApps(this);
    }

    private void openPrivacyPolicy() {
        AppActions.openPrivacyPolicy(this);
    }

    private void openTutorial() {
        Intent intent = new Intent(this, TutorialActivity.class);
        startActivity(intent);
    }

    private void openIntro() {
        Intent intent = new Intent(this, IntroActivity.class);
        // Started for a result so that REQUEST_CODE_INTRO comes back through onActivityResult and
        // can trigger the premium refresh.
        startActivityForResult(intent, REQUEST_CODE_INTRO);
    }

    private void openRating() {
        // The rating drawer item and the rate card both end in this same AppActions call.
        AppActions.rateApp(this);
    }
}
