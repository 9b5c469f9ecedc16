/*
 * Stand-in for ML Kit's document scanning result (a Google Play services screen, not served here).
 * The scanner's result intent carries one ClipData item per page, each holding the page image's URI.
 */
package com.google.mlkit.vision.documentscanner;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class GmsDocumentScanningResult {

    private final List<Page> pages = new ArrayList<>();

    /** Null when the intent carries no pages. */
    public static GmsDocumentScanningResult fromActivityResultIntent(Intent intent) {
        ClipData clip = intent == null ? null : intent.getClipData();
        if (clip == null) return null;
        GmsDocumentScanningResult result = new GmsDocumentScanningResult();
        for (int i = 0; i < clip.getItemCount(); i++) {
            result.pages.add(new Page(clip.getItemAt(i).getUri()));
        }
        return result;
    }

    public List<Page> getPages() {
        return pages;
    }

    public static class Page {

        private final Uri imageUri;

        Page(Uri imageUri) {
            this.imageUri = imageUri;
        }

        public Uri getImageUri() {
            return imageUri;
        }
    }
}
