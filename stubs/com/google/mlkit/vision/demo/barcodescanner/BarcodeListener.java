package com.google.mlkit.vision.demo.barcodescanner;

import com.google.mlkit.vision.barcode.common.Barcode;

/**
 * Stand-in for the listener of ML Kit's sample scanner: it gets each code that a frame holds.
 */
public interface BarcodeListener {
    void callback(Barcode barcode);
}
