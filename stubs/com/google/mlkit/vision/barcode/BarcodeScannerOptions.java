/*
 * Stand-in for ML Kit barcode scanning (not served): it decodes QR codes in a bitmap with zxing
 * core, which is served. Which formats to look for.
 */
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
    final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static class Builder {
        private int formats;

        public Builder setBarcodeFormats(int format, int... more) {
            formats = format;
            for (int other : more) {
                formats |= other;
            }
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
