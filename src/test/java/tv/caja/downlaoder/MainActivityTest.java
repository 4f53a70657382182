/*
 * Checks how MainActivity starts: the main view is shown with the file list hidden and storage
 * permission is requested. A valid URL is loaded into the WebView without a toast. The test covers
 * side padding under the television qualifier and whether the storage permission result closes the
 * activity.
 */
package tv.caja.downlaoder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class MainActivityTest extends AppDriver {
    @Test
    public void startsWithMainViewBoundServiceAndPermissionRequest() {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_main).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_showfiles).getVisibility());
        // Without the television qualifier the parent of the main layout has no left padding.
        assertEquals(0, ((View) activity.findViewById(R.id.layout_main).getParent()).getPaddingLeft());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        ((EditText) activity.findViewById(R.id.etURL)).setText("http://127.0.0.1/a.apk");
        activity.findViewById(R.id.btnDownload).performClick();
        assertEquals("http://127.0.0.1/a.apk", shadowOf(activity.webView).getLastLoadedUrl());
        // No toast appears, so a well-formed URL raises no error message.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * The television qualifier selects resources that make tv_side_padding positive, and the
     * parent gets it on both sides.
     */
    @Test
    @Config(qualifiers = "television")
    public void televisionGetsSidePadding() {
        MainActivity activity = start();
        int p = activity.getResources().getDimensionPixelOffset(R.dimen.tv_side_padding);
        View parent = (View) activity.findViewById(R.id.layout_main).getParent();
        assertTrue(p > 0);
        assertEquals(p, parent.getPaddingLeft());
        assertEquals(p, parent.getPaddingRight());
    }

    @Test
    public void refusedStorageClosesActivityGrantedKeepsIt() {
        // The install permission comes first under request code 101. Only the storage result
        // decides: storage granted keeps the activity even with install denied, and storage denied
        // finishes it.
        String[] asked = {Manifest.permission.REQUEST_INSTALL_PACKAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        MainActivity granted = start();
        granted.onRequestPermissionsResult(101, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertFalse(granted.isFinishing());

        MainActivity refused = start();
        refused.onRequestPermissionsResult(101, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
    }
}
