package pairing;

/** Told on the main thread whether the pairing server took the scanned code. */
public interface BarcodeCallback {
    void onPairingResult(boolean success);
}
