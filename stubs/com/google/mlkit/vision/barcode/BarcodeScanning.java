/*
 * Stand-in for ML Kit barcode scanning (not served): it decodes QR codes in a bitmap with zxing
 * core, which is served. Makes scanners.
 */
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
