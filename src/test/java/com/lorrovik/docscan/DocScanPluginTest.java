/*
 * Robolectric tests for the DocScan plugin, driven through the same bridge messages the web layer
 * posts. Each test starts the app fresh, posts a call, waits for the scanner screen's launch
 * request, then plays that screen's result back into the activity result registry and reads the
 * bridge's answer. The helpers at the end run in that order: post, then launched, then finish,
 * because finish needs the request code of the launched request.
 */
package com.lorrovik.docscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.lorrovik.driver.MainActivity;
import com.lorrovik.driver.WebLayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

@RunWith(RobolectricTestRunner.class)
public class DocScanPluginTest {

    private MainActivity app;
    private File folder;

    @Before
    public void start() {
        app = WebLayer.start();
        // Pages are expected to be copied into this cache subfolder; the tests compare parent
        // folders against it and list its contents.
        folder = new File(app.getCacheDir(), "docscan");
    }

    @Test
    public void scanCopiesThePagesIntoItsFolder() throws Exception {
        JSONObject first = scan(Activity.RESULT_OK, image("a.jpg", 120, 80), image("b.jpg", 60, 90));
        JSONArray pages = first.getJSONObject("data").getJSONArray("pages");
        assertEquals("success", first.getJSONObject("data").getString("status"));
        assertEquals(2, pages.length());
        int[][] sizes = {{120, 80}, {60, 90}};
        for (int i = 0; i < 2; i++) {
            JSONObject page = pages.getJSONObject(i);
            File copy = new File(page.getString("path"));
            assertEquals(folder, copy.getParentFile());
            assertEquals(sizes[i][0], page.getInt("width"));
            assertEquals(sizes[i][1], page.getInt("height"));
            // The reported byte count must match the copy on disk.
            assertEquals(copy.length(), page.getLong("bytes"));
        }

        // A second scan must leave only its own page in the folder, so the copies from the first
        // scan are removed while the new pages are saved.
        JSONObject later = scan(Activity.RESULT_OK, image("c.jpg", 40, 40));
        String kept = later.getJSONObject("data").getJSONArray("pages").getJSONObject(0).getString("path");
        assertEquals(Arrays.asList(new File(kept)), Arrays.asList(folder.listFiles()));
    }

    @Test
    public void scanAnswersCancelAndRefusesASecondScanWhileOpen() throws Exception {
        // Posted without waiting, since the scan stays open until the scanner's result is
        // dispatched.
        String id = WebLayer.post(app, "scan", new JSONObject());
        // Null as the earlier request means any launch request counts.
        IntentSenderRequest scanner = launched(null);
        // A second scan made while the first still waits for the scanner is answered at once with
        // a BUSY error.
        JSONObject busy = WebLayer.call(app, "scan", new JSONObject());
        assertEquals("BUSY", busy.getJSONObject("error").getString("code"));

        // With no pages the result intent is null, as from a cancelled scanner, and the call is
        // answered with status cancel and an empty page list.
        JSONObject cancelled = finish(scanner, id, Activity.RESULT_CANCELED);
        assertEquals("cancel", cancelled.getJSONObject("data").getString("status"));
        assertEquals(0, cancelled.getJSONObject("data").getJSONArray("pages").length());
    }

    @Test
    public void scanRejectsAPageThatCannotBeRead() throws Exception {
        // The URI points at a file that was never written, so reading the page fails and the whole
        // scan is refused.
        JSONObject answer = scan(Activity.RESULT_OK, Uri.fromFile(new File(app.getFilesDir(), "gone.jpg")));
        assertFalse(answer.getBoolean("success"));
        assertEquals("FAILED", answer.getJSONObject("error").getString("code"));
    }

    @Test
    public void scanHandsItsLimitsToTheScanner() throws Exception {
        IntentSenderRequest scanner = null;
        // Each pair is the maxPages option and the pageLimit expected on the scanner intent: 50 is
        // cut to 30, 0 is raised to 1, and no option gives 20.
        Object[][] cases = {{50, 30}, {0, 1}, {null, 20}};
        for (Object[] c : cases) {
            JSONObject options = new JSONObject().put("gallery", false);
            if (c[0] != null) options.put("maxPages", c[0]);
            String id = WebLayer.post(app, "scan", options);
            // Passing the previous request makes each round wait for a new launch instead of
            // finding the last one again.
            scanner = launched(scanner);
            Intent sent = shadowOf(((RoboIntentSender) scanner.intentSender).getPendingIntent()).getSavedIntent();
            assertEquals(c[1], sent.getIntExtra("pageLimit", -1));
            // The default here is true, so this passes only if the scan sent false from the
            // gallery option.
            assertFalse(sent.getBooleanExtra("galleryImportAllowed", true));
            // Cancelling closes the scan so the next round is not answered BUSY.
            finish(scanner, id, Activity.RESULT_CANCELED);
        }
    }

    @Test
    public void readPageGivesOnlyPagesOfItsFolder() throws Exception {
        JSONObject scanned = scan(Activity.RESULT_OK, image("a.jpg", 30, 20));
        String path = scanned.getJSONObject("data").getJSONArray("pages").getJSONObject(0).getString("path");
        JSONObject read = WebLayer.call(app, "readPage", new JSONObject().put("path", path));
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        // readPage answers with the file's bytes as Base64 without line breaks.
        assertEquals(Base64.encodeToString(bytes, Base64.NO_WRAP), read.getJSONObject("data").getString("data"));

        // A missing path key and an empty path give the same message.
        for (JSONObject none : new JSONObject[] {new JSONObject(), new JSONObject().put("path", "")}) {
            JSONObject answer = WebLayer.call(app, "readPage", none);
            assertEquals("No page was asked for.", answer.getJSONObject("error").getString("message"));
        }

        // A sibling folder whose name begins with docscan catches a check that only compares path
        // prefixes as strings.
        File sibling = new File(app.getCacheDir(), "docscan2/x.jpg");
        sibling.getParentFile().mkdirs();
        Files.write(sibling.toPath(), bytes);
        // Refused in turn: an outside file named directly, the same file reached through .. from
        // the folder, and a name inside the folder that does not exist.
        String[] refused = {sibling.getPath(), folder + "/../docscan2/x.jpg", folder + "/missing.jpg"};
        for (String p : refused) {
            JSONObject answer = WebLayer.call(app, "readPage", new JSONObject().put("path", p));
            // The path is the assertion message, so a failure shows which case broke.
            assertEquals(p, "FAILED", answer.getJSONObject("error").getString("code"));
        }
    }

    @Test
    public void clearEmptiesTheFolder() throws Exception {
        JSONObject scanned = scan(Activity.RESULT_OK, image("a.jpg", 30, 20));
        String path = scanned.getJSONObject("data").getJSONArray("pages").getJSONObject(0).getString("path");
        assertTrue(WebLayer.call(app, "clear", new JSONObject()).getBoolean("success"));
        assertEquals(0, folder.listFiles().length);
        // Once cleared, a path the scan returned no longer reads.
        JSONObject read = WebLayer.call(app, "readPage", new JSONObject().put("path", path));
        assertEquals("FAILED", read.getJSONObject("error").getString("code"));
    }

    /** Writes a JPEG as the scanner screen would and returns its URI. */
    private Uri image(String name, int width, int height) throws Exception {
        // Source images live in the files folder, outside docscan, so any page found in docscan is
        // a copy.
        File file = new File(app.getFilesDir(), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return Uri.fromFile(file);
    }

    /** Scans with no options and answers the scanner with these pages. */
    private JSONObject scan(int resultCode, Uri... pages) throws Exception {
        // Taken before posting so the wait below only accepts the launch this scan makes.
        IntentSenderRequest before = shadowOf(app).getLastIntentSenderRequest();
        String id = WebLayer.post(app, "scan", new JSONObject());
        return finish(launched(before), id, resultCode, pages);
    }

    /** Waits for the scanner screen to be launched after the given request. */
    private IntentSenderRequest launched(IntentSenderRequest before) throws Exception {
        return WebLayer.until(() -> {
            IntentSenderRequest now = shadowOf(app).getLastIntentSenderRequest();
            // Compared by identity; null keeps WebLayer.until running the main looper and polling.
            return now != before ? now : null;
        }, "The scanner was not launched");
    }

    /** Plays the scanner screen's answer: the page URIs as ClipData items, and the scan's answer. */
    private JSONObject finish(IntentSenderRequest scanner, String id, int resultCode, Uri... pages) throws Exception {
        Intent result = null;
        if (pages.length > 0) {
            // The first page starts the ClipData and each later page is added as its own item,
            // giving one item per page in scan order.
            ClipData clip = ClipData.newRawUri("pages", pages[0]);
            for (int i = 1; i < pages.length; i++) clip.addItem(new ClipData.Item(pages[i]));
            result = new Intent();
            result.setClipData(clip);
        }
        // The request code ties the result to the launcher registered for the scan, whose callback
        // then answers the posted call.
        app.getActivityResultRegistry().dispatchResult(scanner.requestCode, resultCode, result);
        return WebLayer.answer(app, id);
    }
}
