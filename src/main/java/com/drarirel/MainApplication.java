/*
 * Runs once per process, before any activity: AppActions is initialized, then an ad unit
 * configuration is built and passed into PremiumHelper.P together with layouts, MainActivity's
 * class, a privacy policy URL, two rate and consent strings, and several flags and numbers.
 */
package com.drarirel;

import android.app.Application;

import com.zipoapps.ads.config.AdManagerConfiguration;
import com.zipoapps.premiumhelper.PremiumHelper;
import com.zipoapps.premiumhelper.configuration.appconfig.PremiumHelperConfiguration;

import helpers.AppActions;

import p5.PremiumConfig;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before the helper call, so AppActions is set up before that call.
        AppActions.init();

        AdManagerConfiguration adManagerConfig = new AdManagerConfiguration.Builder()
                .bannerAd("YOUR_BANNER_AD_UNIT_ID")
                .interstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID")
                .nativeAd("YOUR_NATIVE_AD_UNIT_ID")
                .rewardedAd("YOUR_REWARDED_AD_UNIT_ID")
                .exitBannerAd("YOUR_BANNER_AD_UNIT_ID")
                .exitNativeAd("YOUR_NATIVE_AD_UNIT_ID")
                .build();

        // The string arguments come from getString, which already works here because
        // super.onCreate has run.
        PremiumHelper.P(
                this,
                new PremiumHelperConfiguration.a_2(false)
                        .g(MainActivity.class)
                        .u(R.layout.overlay_premium)
                        .k(R.layout.premium_discount_banner)
                        .j(R.layout.exit_dialog)
                        .i(PremiumConfig.Mode.VALIDATE_INTENT)
                        .f(getString(R.string.privacy_policy_url2))
                        .a(adManagerConfig)
                        .p(20L)
                        .s(false)
                        .m(120L)
                        .w(false)
                        .t(true)
                        .v(getString(R.string.rate_us))
                        .h(getString(R.string.revoke_consent))
                        .e());

    }
}
