/*
 * Scans with the ZXing embedded view. onCreate limits the decoder to QR codes and asks for a
 * single decode. onResume and onPause start and stop the camera. The first decoded text is put
 * into a Mobile Vision Barcode object and returned with RESULT_OK, and then the screen finishes.
 */
package com.drarirel.barcode;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Collections;
import java.util.List;

/**
 * Scans one QR code with the camera and returns its text as the "Barcode" extra.
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements BarcodeCallback {
    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        barcodeView = new DecoratedBarcodeView(this);
        // With only QR_CODE in the format list, the decoder ignores other barcode types.
        barcodeView.getBarcodeView().setDecoderFactory(
                new DefaultDecoderFactory(Collections.singletonList(BarcodeFormat.QR_CODE)));
        setContentView(barcodeView);
        // decodeSingle calls barcodeResult once, for the first result only.
        barcodeView.decodeSingle(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // Only rawValue is filled in; every other Barcode field keeps its default.
        Barcode barcode = new Barcode();
        barcode.rawValue = result.getText();
        setResult(RESULT_OK, new Intent().putExtra("Barcode", barcode));
        finish();
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }
}
