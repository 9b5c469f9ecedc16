/*
 * Stand-in for ML Kit's document scanning entry point (a Google Play services screen, not served
 * here): hands out a scanner for the given options.
 */
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScanning {

    private GmsDocumentScanning() {}

    public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) {
        return new GmsDocumentScanner(options);
    }
}
