package com.drarirel.barcode;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The scanner screen handed to IntentIntegrator when the in-app scanner can't be used; the
 * library's capture screen asks for the camera itself.
 */
public class BarcodeCaptureAltActivity extends CaptureActivity {
}
