/*
 * Download folder path on primary external storage, ending in a slash.
 */
package tv.caja.downlaoder;

import android.os.Environment;

public class Common {
    public static final String FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/CAJATVDownloader/";
}
