/*
 * Stand-in for ML Kit's document scanner client (a Google Play services screen, not served here).
 * It gives an IntentSender for the scanner screen's intent, which carries the chosen options as
 * extras; the screen itself is not rebuilt.
 */
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {

    private final GmsDocumentScannerOptions options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) {
        this.options = options;
    }

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        Intent intent = new Intent("com.google.mlkit.vision.documentscanner.SCAN")
            .setPackage("com.google.android.gms")
            .putExtras(options.extras);
        PendingIntent pending = PendingIntent.getActivity(
            activity,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        return Tasks.forResult(pending.getIntentSender());
    }
}
