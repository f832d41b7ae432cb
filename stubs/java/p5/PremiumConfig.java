/* Stand-in for the ad/billing library's purchase-check setting. */
package p5;

public interface PremiumConfig {
    enum Mode { VALIDATE_INTENT }
}
