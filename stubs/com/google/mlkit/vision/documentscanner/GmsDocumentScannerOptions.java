/*
 * Stand-in for ML Kit's document scanner options, part of a Google Play services screen that no
 * registry here serves. It keeps what the caller chose as the extras that the scanner screen's
 * intent carries.
 */
package com.google.mlkit.vision.documentscanner;

import android.os.Bundle;

public class GmsDocumentScannerOptions {

    public static final int SCANNER_MODE_FULL = 1;

    public static final int RESULT_FORMAT_JPEG = 101;

    final Bundle extras;

    private GmsDocumentScannerOptions(Bundle extras) {
        this.extras = extras;
    }

    public static class Builder {

        private final Bundle extras = new Bundle();

        public Builder setScannerMode(int mode) {
            extras.putInt("scannerMode", mode);
            return this;
        }

        public Builder setResultFormats(int... formats) {
            extras.putIntArray("resultFormats", formats);
            return this;
        }

        public Builder setPageLimit(int limit) {
            extras.putInt("pageLimit", limit);
            return this;
        }

        public Builder setGalleryImportAllowed(boolean allowed) {
            extras.putBoolean("galleryImportAllowed", allowed);
            return this;
        }

        public GmsDocumentScannerOptions build() {
            return new GmsDocumentScannerOptions(new Bundle(extras));
        }
    }
}
