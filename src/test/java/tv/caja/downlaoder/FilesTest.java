/*
 * Checks the file list screen over files written straight into the download folder with set sizes
 * and modification times. The helpers rebuild each row from the adapter on every call, so whatever
 * they read reflects the adapter's data rather than a kept view. The tests cover each row's text
 * and icon and the ways back to the main view. They also cover sorting, including that the chosen
 * rule is stored in prefs under "sort rule" and read again at the next start, plus many tied
 * values. The last test deletes only ticked rows.
 */
package tv.caja.downlaoder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilesTest extends AppDriver {
    /**
     * Writes zero bytes of the given size and then sets the modification time, so sorting by time
     * and size sees exactly these values.
     */
    private File file(String name, int size, long modified) throws IOException {
        File f = new File(folder, name);
        Files.write(f.toPath(), new byte[size]);
        f.setLastModified(modified);
        return f;
    }

    /**
     * Passes no convertView, so every call inflates a new view whose state comes only from the
     * adapter.
     */
    private static View row(MainActivity activity, int i) {
        return activity.lvFies.getAdapter().getView(i, null, activity.lvFies);
    }

    private static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < activity.lvFies.getAdapter().getCount(); i++) {
            names.add(((TextView) row(activity, i).findViewById(R.id.tvFileName)).getText().toString());
        }
        return names;
    }

    private static int icon(View row) {
        // Identifies the icon by the drawable resource id that the row's background was created
        // from.
        return shadowOf(row.findViewById(R.id.ivFileIcon).getBackground()).getCreatedFromResId();
    }

    @Test
    public void filesViewShowsRowsAndReturns() throws Exception {
        // 1572864 bytes is 1.5 × 1048576, shown as "1.50 MB"; 4000000000000 ms falls in 2096. The
        // upper-case ".APK" still gets the apk icon, and the descending times put the rows in
        // order big.APK, song.mp3, notes.
        file("big.APK", 1572864, 4000000000000L);
        file("song.mp3", 10, 3000000000000L);
        file("notes", 10, 2000000000000L);
        MainActivity activity = start();
        activity.findViewById(R.id.btnShowFileList).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_showfiles).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_main).getVisibility());

        View first = row(activity, 0);
        assertEquals("big.APK", ((TextView) first.findViewById(R.id.tvFileName)).getText().toString());
        assertEquals("1.50 MB", ((TextView) first.findViewById(R.id.tvFileSize)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.tvLastModified)).getText().toString().contains("2096"));
        assertEquals(R.drawable.icon_apk, icon(first));
        assertEquals(R.drawable.icon_music, icon(row(activity, 1)));
        assertEquals(R.drawable.icon_file, icon(row(activity, 2)));

        activity.findViewById(R.id.btnBack).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_main).getVisibility());
        activity.findViewById(R.id.btnShowFileList).performClick();
        // The back key while the list is shown returns to the main view instead of finishing the
        // activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_main).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sortRuleReordersRowsAndIsRestoredAtNextStart() throws Exception {
        file("a", 20, 3000000000000L);
        file("b", 1, 2000000000000L);
        file("c", 300, 1000000000000L);
        MainActivity activity = start();
        activity.findViewById(R.id.btnShowFileList).performClick();
        // Indexed by sort rule. Rule 0 gives newest first (a, b, c by times 3e12, 2e12, 1e12),
        // rule 1 oldest first, rule 2 largest first (c 300, a 20, b 1) and rule 3 smallest first.
        String[][] expected = {{"a", "b", "c"}, {"c", "b", "a"}, {"c", "a", "b"}, {"b", "a", "c"}};
        assertEquals(Arrays.asList(expected[0]), names(activity));
        // Rule 2 is selected last, so it is the value expected in prefs and after the restart.
        for (int rule : new int[]{1, 3, 2}) {
            activity.spinnerSort.setSelection(rule);
            idle();
            assertEquals(Arrays.asList(expected[rule]), names(activity));
        }
        assertEquals(2, activity.prefs.getInt("sort rule", 0));

        MainActivity again = start();
        assertEquals(2, again.spinnerSort.getSelectedItemPosition());
        again.findViewById(R.id.btnShowFileList).performClick();
        assertEquals(Arrays.asList(expected[2]), names(again));
    }

    @Test
    public void filesWithEqualTimesAndSizesStillLoadAndSort() throws Exception {
        // i % 3 gives only three sizes (0, 1, 2) and three times, so about 67 files share each
        // value; loading and sorting by size must still keep all 200 rows.
        for (int i = 0; i < 200; i++) {
            file("f" + i, i % 3, 1000000000000L + i % 3 * 1000);
        }
        MainActivity activity = start();
        activity.findViewById(R.id.btnShowFileList).performClick();
        assertEquals(200, activity.lvFies.getAdapter().getCount());
        activity.spinnerSort.setSelection(2);
        idle();
        assertEquals(200, activity.lvFies.getAdapter().getCount());
    }

    @Test
    public void deleteRemovesTickedFilesOnly() throws Exception {
        File a = file("a", 1, 3000000000000L);
        File b = file("b", 1, 2000000000000L);
        File c = file("c", 1, 1000000000000L);
        MainActivity activity = start();
        activity.findViewById(R.id.btnShowFileList).performClick();
        ((CheckBox) row(activity, 0).findViewById(R.id.cbDelete)).setChecked(true);
        assertTrue(((CheckBox) row(activity, 0).findViewById(R.id.cbDelete)).isChecked());
        // Clicking row 2 (c) ticks it as well, so a and c are deleted and only b remains on disk
        // and in the list.
        row(activity, 2).performClick();
        activity.findViewById(R.id.btnDelete).performClick();
        assertFalse(a.exists());
        assertTrue(b.exists());
        assertFalse(c.exists());
        assertEquals(Arrays.asList("b"), names(activity));
    }
}
