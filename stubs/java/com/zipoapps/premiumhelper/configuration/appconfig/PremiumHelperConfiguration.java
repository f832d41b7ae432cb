/*
 * Stand-in for the ad/billing library's configuration: keeps the main activity and the paywall
 * layout, which the stand-in uses, and takes the other settings without using them.
 */
package com.zipoapps.premiumhelper.configuration.appconfig;

import android.app.Activity;

import com.zipoapps.ads.config.AdManagerConfiguration;

import p5.PremiumConfig;

/**
 * The builder a_2 ignores its debug flag and every setter but g and u, and e builds from whatever
 * those two were given, so an unset main activity stays null and an unset paywall layout stays 0.
 */
public class PremiumHelperConfiguration {
    public final Class<? extends Activity> mainActivityClass;
    public final int paywallLayout;

    PremiumHelperConfiguration(Class<? extends Activity> mainActivityClass, int paywallLayout) {
        this.mainActivityClass = mainActivityClass;
        this.paywallLayout = paywallLayout;
    }

    public static class a_2 {
        private Class<? extends Activity> mainActivityClass;
        private int paywallLayout;

        public a_2(boolean debug) {
        }

        public a_2 g(Class<? extends Activity> mainActivityClass) {
            this.mainActivityClass = mainActivityClass;
            return this;
        }

        public a_2 u(int paywallLayout) {
            this.paywallLayout = paywallLayout;
            return this;
        }

        public a_2 k(int layout) {
            return this;
        }

        public a_2 j(int layout) {
            return this;
        }

        public a_2 i(PremiumConfig.Mode mode) {
            return this;
        }

        public a_2 f(String privacyUrl) {
            return this;
        }

        public a_2 a(AdManagerConfiguration adManagerConfiguration) {
            return this;
        }

        public a_2 p(long value) {
            return this;
        }

        public a_2 m(long value) {
            return this;
        }

        public a_2 s(boolean value) {
            return this;
        }

        public a_2 w(boolean value) {
            return this;
        }

        public a_2 t(boolean value) {
            return this;
        }

        public a_2 v(String text) {
            return this;
        }

        public a_2 h(String text) {
            return this;
        }

        public PremiumHelperConfiguration e() {
            return new PremiumHelperConfiguration(mainActivityClass, paywallLayout);
        }
    }
}
