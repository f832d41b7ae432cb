/*
 * Stand-in for the ad/billing library (not served): nothing is ever bought, so it always answers
 * unpaid; it shows no ads, logs analytics events to Logcat, shows the paywall layout in a dialog,
 * starts the configured main activity after the splash and hands it its ResultEvent.
 */
package com.zipoapps.premiumhelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.zipoapps.premiumhelper.configuration.appconfig.PremiumHelperConfiguration;

import q5.ResultListener;
import q5.ResultEvent;

/**
 * P makes the single instance and registers it for activity callbacks, and C returns it, or null
 * before P runs; startMainActivity sets a flag that the first later-resumed ResultListener
 * activity consumes exactly once, and onMainActivityBackPressed always answers true.
 */
public class PremiumHelper implements Application.ActivityLifecycleCallbacks {
    private static PremiumHelper instance;

    private final PremiumHelperConfiguration configuration;
    private boolean purchased;
    private boolean startFlowPending;

    private PremiumHelper(PremiumHelperConfiguration configuration) {
        this.configuration = configuration;
    }

    public static void P(Application application, PremiumHelperConfiguration configuration) {
        instance = new PremiumHelper(configuration);
        application.registerActivityLifecycleCallbacks(instance);
    }

    public static PremiumHelper C() {
        return instance;
    }

    public boolean hasActivePurchase() {
        return purchased;
    }

    public void showPremiumOffering(Activity activity, String source) {
        logEvent("paywall_shown_" + source, null);
        new AlertDialog.Builder(activity).setView(configuration.paywallLayout).show();
    }

    public boolean onMainActivityBackPressed(Activity activity) {
        return true;
    }

    public void loadBanner(Activity activity, ViewGroup container) {
    }

    public void logEvent(String name, Bundle params) {
        Log.i("PremiumHelper", name + (params == null ? "" : " " + params));
    }

    public void startMainActivity(Activity splash) {
        startFlowPending = true;
        splash.startActivity(new Intent(splash, configuration.mainActivityClass));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (startFlowPending && activity instanceof ResultListener) {
            startFlowPending = false;
            ((ResultListener) activity).onResult(new ResultEvent());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
