/*
 * Runs ML Kit's document scanner for the web layer and turns its result into JPEG files in a cache
 * folder. scan builds the scanner options, saves the call with the bridge and records its callback
 * id in pendingId; the launcher registered in load hands the activity result to onResult, which
 * copies each page to disk on a background thread and resolves with paths, dimensions and byte
 * sizes. Every handler that answers a scan first consumes pendingId through takePending, so the
 * success, cancel and failure handlers answer and release the saved call at most once. readPage
 * and clear work on the same folder that onResult fills.
 */
package com.lorrovik.docscan;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * ML Kit Document Scanner as a Capacitor plugin.
 *
 * It opens Google's scanner, copies the scanned JPEG pages into the app's
 * cache folder {@code docscan/} and reports their paths and sizes.
 * {@link #readPage} hands a page back as base64, but only for files inside
 * that folder.
 */
@CapacitorPlugin(name = "DocScan")
public class DocScanPlugin extends Plugin {

    /** One scan at a time. */
    private String pendingId;

    /**
     * Null until load runs; scan rejects with UNAVAILABLE while it is still null.
     */
    private ActivityResultLauncher<IntentSenderRequest> launcher;

    @Override
    public void load() {
        // Every scanner result, whether OK or cancelled, is routed to onResult.
        launcher = bridge.registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            this::onResult
        );
    }

    /** The cache folder the scanned pages are copied to. */
    private File folder() {
        // Only builds the path; onResult creates the folder when a scan arrives.
        return new File(getContext().getCacheDir(), "docscan");
    }

    @PluginMethod
    public void isSupported(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("supported", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void scan(PluginCall call) {
        // Busy only while pendingId is set and the bridge still holds that call, so a stale id
        // left after the call was released does not block a new scan.
        if (pendingId != null && bridge.getSavedCall(pendingId) != null) {
            call.reject("The scanner is already open.", "BUSY");
            return;
        }

        AppCompatActivity activity = getActivity();
        if (activity == null || launcher == null) {
            call.reject("The scanner couldn't open.", "UNAVAILABLE");
            return;
        }

        Integer maxPages = call.getInt("maxPages", 20);
        // Clamps the requested page limit to 1..30, so 50 becomes 30, 0 or a negative becomes 1,
        // and a missing value becomes 20.
        int max = Math.max(1, Math.min(30, maxPages != null ? maxPages : 20));

        try {
            GmsDocumentScannerOptions options = new GmsDocumentScannerOptions.Builder()
                .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
                .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
                .setPageLimit(max)
                .setGalleryImportAllowed(Boolean.TRUE.equals(call.getBoolean("gallery", true)))
                .build();
            GmsDocumentScanner scanner = GmsDocumentScanning.getClient(options);

            // From here the bridge holds this call until exactly one handler
            // has resolved or rejected it and released it.
            bridge.saveCall(call);
            // The id, not the call object, is kept, so takePending must look the call up again
            // through the bridge.
            pendingId = call.getCallbackId();

            scanner
                .getStartScanIntent(activity)
                .addOnSuccessListener(sender -> {
                    try {
                        // Launching can throw, and the exception is then turned into a rejection
                        // of the saved call rather than escaping the listener.
                        launcher.launch(new IntentSenderRequest.Builder(sender).build());
                    } catch (Exception e) {
                        fail("UNAVAILABLE", e);
                    }
                })
                .addOnFailureListener(e -> fail("UNAVAILABLE", e));
        } catch (Exception e) {
            // Anything that throws before or after saveCall ends here; if the call was already
            // saved it is released, and it is rejected directly either way.
            PluginCall pending = takePending();
            if (pending != null) bridge.releaseCall(pending);
            call.reject(message(e), "UNAVAILABLE");
        }
    }

    /** An exception without a message gets a general one instead. */
    private static String message(Exception e) {
        String m = e == null ? null : e.getMessage();
        return m == null || m.isEmpty() ? "The scanner couldn't open." : m;
    }

    /** The one call still owed an answer, consumed so that it is owed at most once. */
    private PluginCall takePending() {
        // Null here means no scan is waiting or another handler already answered it.
        if (pendingId == null) return null;
        PluginCall call = bridge.getSavedCall(pendingId);
        pendingId = null;
        return call;
    }

    /** Take the pending call and reject it, so the web layer is never left waiting. */
    private void fail(String code, Exception e) {
        PluginCall call = takePending();
        // Returns quietly when the call was already answered, so a late failure cannot reject
        // twice.
        if (call == null) return;
        call.reject(message(e), code);
        bridge.releaseCall(call);
    }

    private void onResult(ActivityResult result) {
        PluginCall call = takePending();
        // A result that arrives after fail has taken the call is ignored.
        if (call == null) return;

        // A cancelled or empty result resolves with status cancel and an empty page list rather
        // than rejecting.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            JSObject nothing = new JSObject();
            nothing.put("status", "cancel");
            nothing.put("pages", new JSArray());
            call.resolve(nothing);
            bridge.releaseCall(call);
            return;
        }

        GmsDocumentScanningResult scan = GmsDocumentScanningResult.fromActivityResultIntent(
            result.getData()
        );

        // Copying and decoding run on the bridge's background executor; the finally block releases
        // the call whether it resolved or rejected.
        bridge.execute(() -> {
            try {
                File dir = folder();
                // Pages of an earlier scan are dropped first.
                deleteAll(dir);
                // mkdirs returns false when the folder already exists, so isDirectory tells that
                // case apart from a real failure.
                if (!dir.mkdirs() && !dir.isDirectory()) {
                    throw new IOException("No room on the phone for the scan.");
                }
                JSArray pages = new JSArray();
                List<GmsDocumentScanningResult.Page> list = scan == null ? null : scan.getPages();
                // A fresh prefix per scan gives names such as the prefix followed by -1.jpg,
                // -2.jpg, so pages of different scans never share a name.
                String id = UUID.randomUUID().toString();
                int i = 0;

                if (list != null) {
                    for (GmsDocumentScanningResult.Page page : list) {
                        Uri uri = page.getImageUri();
                        // The pre-increment numbers pages from 1 and leaves i equal to the number
                        // of pages copied, which decides the status below.
                        File out = new File(dir, id + "-" + (++i) + ".jpg");
                        try (
                            InputStream in = getContext().getContentResolver().openInputStream(uri);
                            OutputStream os = new FileOutputStream(out)
                        ) {
                            // A content resolver can return null for a URI it cannot open, and
                            // that case fails the whole scan.
                            if (in == null) throw new IOException(
                                "A page couldn't be read."
                            );
                            byte[] buf = new byte[65536];
                            int n;
                            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                        }

                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // Only the header is read, so width and height come back without decoding
                        // the full image.
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(out.getAbsolutePath(), opts);

                        JSObject p = new JSObject();
                        p.put("path", out.getAbsolutePath());
                        // Android sets outWidth and outHeight to -1 when decoding fails, and those
                        // values are reported as 0.
                        p.put("width", Math.max(0, opts.outWidth));
                        p.put("height", Math.max(0, opts.outHeight));
                        p.put("bytes", out.length());
                        pages.put(p);
                    }
                }

                JSObject ret = new JSObject();
                // A result with no pages, or a null page list, is reported as cancel rather than
                // success.
                ret.put("status", i > 0 ? "success" : "cancel");
                ret.put("pages", pages);
                call.resolve(ret);
            } catch (Exception e) {
                // One unreadable page rejects the whole scan; pages already copied stay in the
                // folder until the next scan or clear.
                call.reject(message(e), "FAILED");
            } finally {
                bridge.releaseCall(call);
            }
        });
    }

    /** Returns a scanned page as base64, read off the main thread. */
    @PluginMethod
    public void readPage(PluginCall call) {
        final String path = call.getString("path");
        if (path == null || path.isEmpty()) {
            call.reject("No page was asked for.", "FAILED");
            return;
        }
        bridge.execute(() -> {
            try {
                // Canonical forms resolve dot segments and symlinks, so a path that leads outside
                // the folder after resolution is refused.
                File root = folder().getCanonicalFile();
                File file = new File(path).getCanonicalFile();
                // The trailing separator stops a sibling folder such as docscan2 from matching,
                // and the folder itself never passes because its path lacks that separator.
                if (
                    !file.getPath().startsWith(root.getPath() + File.separator) ||
                    !file.isFile()
                ) {
                    // Only files inside our own cache folder are read.
                    throw new IOException("gone");
                }
                // The file length only sizes the initial buffer.
                ByteArrayOutputStream os = new ByteArrayOutputStream((int) file.length());
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                }
                JSObject ret = new JSObject();
                ret.put("data", Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP));
                call.resolve(ret);
            } catch (Exception e) {
                // Every error, including a refused path, gets the same message.
                call.reject(
                    "That page isn't on the phone anymore. Scan it again.",
                    "FAILED"
                );
            }
        });
    }

    /** Deletes all scanned pages from the cache. */
    @PluginMethod
    public void clear(PluginCall call) {
        deleteAll(folder());
        call.resolve();
    }

    private static void deleteAll(File dir) {
        // listFiles returns null when the folder does not exist yet, which counts as nothing to
        // delete.
        File[] files = dir.listFiles();
        if (files == null) return;
        // Only direct entries are removed; the folder itself stays in place.
        for (File f : files) f.delete();
    }
}
