/*
 * Static helpers for purchase state, the paywall, back handling, banners and event logging, all
 * passed to PremiumHelper's singleton, plus intents for the store page, sharing and links. The
 * store URL is the fixed prefix plus the running package name, and every link helper goes through
 * openUrl's ACTION_VIEW intent.
 */
package helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.drarirel.R;
import com.zipoapps.premiumhelper.PremiumHelper;

/**
 * The app's calls to the store, sharing, permissions and the ad/billing/analytics library.
 */
public final class AppActions {
    /**
     * The package name is appended as the id parameter.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";

    private AppActions() {
    }

    /** Runs once per process, before the ad/billing library is configured. */
    public static void init() {
        // Drops AppInfo's cached package info, so the next version read asks the package manager
        // again.
        AppInfo.clearState();
    }

    public static boolean isPremium() {
        // The library is asked on each call, so a purchase made during the session counts from the
        // next call.
        return PremiumHelper.C().hasActivePurchase();
    }

    /**
     * An unpaid start-up ends on an ad, so the notification prompt waits for the end of the tour;
     * a paid start-up asks at once.
     */
    public static boolean shouldDeferPermissionRequest() {
        // True whenever no purchase is active.
        return !isPremium();
    }

    public static boolean hasPermission(Context context, String permission) {
        // The check is done through ContextCompat, which gives the same answer on every Android
        // version.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void openPaywall(Activity activity, String source) {
        // source is passed to the library as the label for where the paywall was opened from.
        PremiumHelper.C().showPremiumOffering(activity, source);
    }

    public static boolean canExit(Activity activity) {
        // The library's answer decides whether the main screen may close on back.
        return PremiumHelper.C().onMainActivityBackPressed(activity);
    }

    public static void loadBanner(Activity activity, ViewGroup container) {
        PremiumHelper.C().loadBanner(activity, container);
    }

    public static void logEvent(String name, Bundle params) {
        // params may be null, as the two event helpers below pass.
        PremiumHelper.C().logEvent(name, params);
    }

    public static void logCastSettingsOpened() {
        logEvent("cast_settings_opened", null);
    }

    public static void trackTutorialExit(Activity activity) {
        logEvent("tutorial_exit", null);
    }

    /** The page is plain HTML with JPEG frames: no Flash player is offered to the browser. */
    public static boolean isFlashSupported() {
        return false;
    }

    public static void rateApp(Activity activity) {
        // For the package com.drarirel, this builds the store page address with id=com.drarirel.
        openUrl(activity, STORE_PAGE + activity.getPackageName());
    }

    public static void showRatingPrompt(Activity activity) {
        // Rate opens the store page. Cancel has no listener, so it only closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_us)
                .setPositiveButton(R.string.rate, (dialog, id) -> rateApp(activity))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public static void openOtherApps(Activity activity) {
        openUrl(activity, activity.getString(R.string.other_apps_url));
    }

    public static void openPrivacyPolicy(Activity activity) {
        openUrl(activity, activity.getString(R.string.privacy_policy_url2));
    }

    public static void shareApp(Activity activity) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, STORE_PAGE + activity.getPackageName());
        // The chooser lets the user pick the sharing app; the shared text is the store page URL.
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)));
    }

    private static void openUrl(Activity activity, String url) {
        // Uri.parse does not check the string; the app that handles ACTION_VIEW for that URL opens
        // it.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
