package p5;

/** Stand-in for the ad/billing library's purchase-check setting. */
public interface PremiumConfig {
    enum Mode { VALIDATE_INTENT }
}
