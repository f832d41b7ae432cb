/*
 * Wraps the Google Mobile Ads SDK: init starts the SDK with an app ID, three factories return
 * interstitials bound to fixed ad unit IDs, and the request methods load banners or interstitials.
 * Every load uses the same request built by buildAdRequest.
 */
package com.drarirel.util;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class AdUtil {
    public static void init(Context context) {
        MobileAds.initialize(context, "YOUR_ADMOB_APP_ID");
    }

    public static void requestNewInterstitial(InterstitialAd interstitial) {
        interstitial.loadAd(buildAdRequest());
    }
    public static void requestNewBanner(AdView banner) {
        banner.loadAd(buildAdRequest());
    }
    public static void requestNewNativeBanner(AdView banner) {
        banner.loadAd(buildAdRequest());
    }

    /**
     * Builds a new request on each call and registers three test devices, so those devices get
     * test ads.
     */
    private static AdRequest buildAdRequest() {
        return new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID_1")
                .addTestDevice("YOUR_TEST_DEVICE_ID_2")
                .addTestDevice("YOUR_TEST_DEVICE_ID_3").build();
    }

    /**
     * Sets the unit ID but does not load the ad; callers pass the result to
     * requestNewInterstitial.
     */
    private static InterstitialAd createInterstitialAd(Context context, String adUnitId) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        return interstitialAd;
    }

    public static InterstitialAd getInterstitialLoading(Context context) {
        return createInterstitialAd(context, "YOUR_INTERSTITIAL_LOADING_AD_UNIT_ID");
    }
    public static InterstitialAd getInterstitialStop(Context context) {
        return createInterstitialAd(context, "YOUR_INTERSTITIAL_STOP_AD_UNIT_ID");
    }
    public static InterstitialAd getInterstitialSettings(Context context) {
        return createInterstitialAd(context, "YOUR_INTERSTITIAL_SETTINGS_AD_UNIT_ID");
    }
}
