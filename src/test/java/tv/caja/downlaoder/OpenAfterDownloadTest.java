/*
 * Checks what happens after a download when the Open checkbox is ticked. The helper starts an
 * activity, ticks the box, downloads and waits until an activity start is recorded, then returns
 * that intent. Before downloading, the helper takes the start recorded at launch so that the wait
 * only ends on the start that follows the download.
 */
package tv.caja.downlaoder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class OpenAfterDownloadTest extends AppDriver {
    private Intent openedAfterDownload(String path, String name, String mime) throws Exception {
        MainActivity activity = start();
        shadowOf(activity).getNextStartedActivity(); // the permission request
        ((CheckBox) activity.findViewById(R.id.cbOpen)).setChecked(true);
        download(activity, url(path), "attachment; filename=\"" + name + "\"", mime);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openedFileIsServedByTheAppsProvider() throws Exception {
        served.put("/doc", "pdf bytes".getBytes(StandardCharsets.UTF_8));
        Intent view = openedAfterDownload("/doc", "d.pdf", "application/pdf");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // A content URI under the app's authority, with the read grant set, lets the viewer open
        // the file without direct storage access.
        assertEquals("content", view.getData().getScheme());
        assertEquals("tv.caja.downlaoder", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the URI through the content resolver returns the downloaded bytes, so the
        // provider maps the URI onto the saved file.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(view.getData())) {
            assertEquals("pdf bytes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void apkGoesToTheInstallerAndNoTakerIsTold() throws Exception {
        served.put("/app", new byte[]{1});
        Intent install = openedAfterDownload("/app", "a.apk", "application/vnd.android.package-archive");
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        MainActivity activity = start();
        // With activity checking on, starting an intent that no activity resolves fails; the app
        // must catch this and show the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ((CheckBox) activity.findViewById(R.id.cbOpen)).setChecked(true);
        // A null MIME type still leads to the open attempt for b.apk.
        download(activity, url("/app"), "attachment; filename=\"b.apk\"", null);
        waitFor(() -> toastIs("Found no Application to open downloaded file"));
    }
}
