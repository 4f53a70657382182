/*
 * Checks downloading end to end through the AppDriver harness: bytes put in the served map are
 * fetched by the bound service over the local HTTP server and written to the download folder under
 * a name taken from the Content-Disposition header or from the URL. Meanwhile the tests watch the
 * toasts and the enabled state of the buttons. The server looks up each path when the request
 * arrives, so entries must be put before the download is triggered. Each test starts its own
 * activity.
 */
package tv.caja.downlaoder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DownloadTest extends AppDriver {
    @Test
    public void downloadsTwoFilesOneAfterAnother() throws Exception {
        // Only the last of the 5000 bytes is non-zero, so a short or shifted write fails the byte
        // comparison below.
        byte[] apk = new byte[5000];
        apk[4999] = 7;
        served.put("/get/1", apk);
        served.put("/get/2", "a pdf".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = start();

        download(activity, url("/get/1"), "attachment; filename=\"a.apk\"", "application/vnd.android.package-archive");
        assertFalse(activity.btnDownload.isEnabled());
        // The wait needs the button to be enabled again as well as the toast, so the second
        // download does not start while the first is still marked busy.
        waitFor(() -> toastIs("File saved as " + Common.FOLDER_PATH + "a.apk") && activity.btnDownload.isEnabled());
        assertArrayEquals(apk, Files.readAllBytes(new File(folder, "a.apk").toPath()));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());

        // An inline disposition whose name has a folder part still saves as plain b.pdf in the
        // download folder.
        download(activity, url("/get/2"), "inline; filename=\"docs/b.pdf\"", "application/pdf");
        waitFor(() -> toastIs("File saved as " + Common.FOLDER_PATH + "b.pdf") && activity.btnFileList.isEnabled());
        assertEquals("a pdf", new String(Files.readAllBytes(new File(folder, "b.pdf").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void invalidUrlAndPageWithoutFileAreTold() {
        MainActivity activity = start();
        ((EditText) activity.findViewById(R.id.etURL)).setText("not a url");
        activity.btnDownload.performClick();
        assertTrue(toastIs("Entered URL is invalid!"));
        // The WebView has no last loaded URL, which shows that an invalid URL is rejected before
        // anything is loaded.
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());

        ((EditText) activity.findViewById(R.id.etURL)).setText(url("/page"));
        activity.btnDownload.performClick();
        assertFalse(activity.btnDownload.isEnabled());
        // Plays a page that finishes loading without the download listener firing; this must
        // produce the toast and enable both buttons again.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, url("/page"));
        assertTrue(toastIs("URL has no downloadable file"));
        assertTrue(activity.btnDownload.isEnabled() && activity.btnFileList.isEnabled());
    }

    @Test
    public void headerWithoutUsableNameFallsBackToNameFromUrl() throws Exception {
        served.put("/files/c.bin", new byte[]{1, 2, 3});
        MainActivity activity = start();
        // The name ".." gives no usable filename, so the name comes from the last URL segment,
        // c.bin; a null MIME type is accepted.
        download(activity, url("/files/c.bin"), "attachment; filename=\"..\"", null);
        waitFor(() -> toastIs("File saved as " + Common.FOLDER_PATH + "c.bin"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(folder, "c.bin").toPath()));
    }

    @Test
    public void failedDownloadsAreToldAndWriteNothingOutsideFolder() throws Exception {
        MainActivity activity = start();
        // Nothing is served at /missing, so the server answers 404.
        download(activity, url("/missing"), "attachment; filename=\"m.apk\"", null);
        waitFor(() -> toastIs("Download failed") && activity.btnDownload.isEnabled());
        assertFalse(new File(folder, "m.apk").exists());

        served.put("/x", new byte[]{9});
        File outside = new File(folder.getParentFile(), "x");
        // Clears the toasts so that the earlier "Download failed" cannot satisfy the next wait.
        ShadowToast.reset();
        // Calls the service directly with the name "../x", which skips header parsing; the
        // download must fail and create nothing in the folder's parent.
        activity.downloadService.startDownload(url("/x"), "../x", null);
        waitFor(() -> toastIs("Download failed"));
        assertFalse(outside.exists());
    }
}
