/* Stand-in for the ad library's ad unit configuration: the stand-in shows no ads. */
package com.zipoapps.ads.config;

public class AdManagerConfiguration {
    public static class Builder {
        /**
         * These setters ignore unitId, and build returns an empty configuration, whereas the
         * library's builder records the ad unit ids.
         */
        public Builder bannerAd(String unitId) {
            return this;
        }

        public Builder interstitialAd(String unitId) {
            return this;
        }

        public Builder nativeAd(String unitId) {
            return this;
        }

        public Builder rewardedAd(String unitId) {
            return this;
        }

        public Builder exitBannerAd(String unitId) {
            return this;
        }

        public Builder exitNativeAd(String unitId) {
            return this;
        }

        public AdManagerConfiguration build() {
            return new AdManagerConfiguration();
        }
    }
}
