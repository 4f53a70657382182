/*
 * Takes a URL from the user, loads it in an off-screen WebView, and passes any download the page
 * triggers to a bound DownloadService, which reports progress, completion, failure and end of work
 * back through the callback methods below. The WebView's page-finished and download-start hooks
 * share the isDownloadStarted flag to tell a real download from a plain page. The bound flag makes
 * the download button wait until the service connection has delivered the service instance. A
 * second panel swaps in over the main one to list saved files, sort them by a rule stored in
 * preferences, and delete the checked ones. When the box is ticked, a finished file is opened or
 * installed with an Intent.
 */
package tv.caja.downlaoder;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public class MainActivity extends AppCompatActivity implements DownloadService.DownloadServiceCallback {
    public static final String TAG = "MainActivity";

    Context mContext;

    EditText etURL;
    Button btnDownload;
    ProgressBar progressBar;
    WebView webView;
    CheckBox cbOpen;

    DownloadService downloadService;
    /**
     * Set only by the service connection; the download button binds and asks for a retry while
     * this is false, because downloadService is still null before the first connect.
     */
    boolean mBoundToService = false;
    SharedPreferences prefs;

    String[] sortRules;
    LinearLayout layoutMain;
    LinearLayout layoutShowFiles;
    Button btnFileList;
    ListView lvFies;
    Spinner spinnerSort;
    Button btnDelete;
    Button btnBack;
    private ListFileAdapter listFileAdapter;
    private boolean isShowingFileList = false;
    /**
     * Reset before each page load and set when the WebView hands over a download, so
     * onPageFinished can tell a page that offered no file from one that did.
     */
    private boolean isDownloadStarted = false;

    /**
     * Request code checked in onRequestPermissionsResult to match the answer to the request made
     * in checkPermission.
     */
    private static final int REQUEST_PERMISSION = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sortRules = mContext.getResources().getStringArray(R.array.sort_rules);

        etURL = (EditText) findViewById(R.id.etURL);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        btnDownload = (Button) findViewById(R.id.btnDownload);
        // Created in code rather than found in the layout, so it is never shown; it only fetches
        // the URL so its listeners can see whether the response is a download.
        webView = new WebView(mContext);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A finished page with no download started means the URL gave no file, so the
                // buttons disabled on click are enabled again here.
                if (!isDownloadStarted) {
                    enableButtons(true);
                    Toast.makeText(mContext, "URL has no downloadable file", Toast.LENGTH_SHORT).show();
                }
                super.onPageFinished(view, url);
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                // Buttons stay disabled until the service calls downloadComplete or postDowload.
                enableButtons(false);

                String filename = null;

                // file name is the text between the first pair of double quotes
                int q1 = contentDisposition.indexOf('"');
                // With no quote, q1 is -1, so the search starts at 0 and q2 is also -1; with one
                // quote, q2 is -1; either way the q1 + 1 < q2 test fails and filename stays null.
                int q2 = contentDisposition.indexOf('"', q1 + 1);

                int length = contentDisposition.length();
                if (q1 + 1 < length && q2 < length && (q1 + 1 < q2)) {
                    // Example: for attachment; filename="a/b.txt", q1 is 21, the substring is
                    // a/b.txt, and File.getName keeps only b.txt, so path parts in the header are
                    // dropped.
                    filename = new File(contentDisposition.substring(q1 + 1, q2)).getName();
                    if (filename.isEmpty() || filename.equals(".") || filename.equals("..")) {
                        filename = null;
                    }
                }

                // Set before the hand-off so the page-finished hook does not report this URL as
                // having no file.
                isDownloadStarted = true;
                downloadService.startDownload(url, filename, mimetype);
            }
        });

        btnDownload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = etURL.getText().toString();
                if (!URLUtil.isValidUrl(url)) {
                    Toast.makeText(mContext, "Entered URL is invalid!", Toast.LENGTH_SHORT).show();
                } else {
                    // Binding is asynchronous, so this click only starts it; the user must press
                    // again once onServiceConnected has run.
                    if (!mBoundToService) {
                        prepareService();
                        Toast.makeText(mContext, "Preparing service... \n wait a moment and try again", Toast.LENGTH_SHORT).show();
                    } else {
                        enableButtons(false);
                        // Cleared before loading so a flag left over from the last download cannot
                        // hide the no-file message.
                        isDownloadStarted = false;
                        webView.loadUrl(url);
                    }
                }
            }
        });

        cbOpen = (CheckBox) findViewById(R.id.cbOpen);

        btnFileList = (Button) findViewById(R.id.btnShowFileList);
        btnFileList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilesList(!isShowingFileList);
            }
        });

        layoutMain = (LinearLayout) findViewById(R.id.layout_main);
        layoutShowFiles = (LinearLayout) findViewById(R.id.layout_showfiles);

        if (isTelevision()) {
            int p = mContext.getResources().getDimensionPixelOffset(R.dimen.tv_side_padding);
            ((ViewGroup) layoutMain.getParent()).setPadding(p, 0, p, 0);
        }

        btnDelete = (Button) findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Return values of delete are not checked; the list is then read again from
                // storage, so files that were not removed still show.
                List<File> checkedFiles = listFileAdapter.getCheckedFileList();
                for (File f : checkedFiles) {
                    f.delete();
                }
                listFileAdapter.getListAndSort();
                listFileAdapter.notifyDataSetChanged();
            }
        });

        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilesList(false);
            }
        });

        lvFies = (ListView) findViewById(R.id.lvFiles);
        listFileAdapter = new ListFileAdapter(mContext);
        // The stored rule index matches positions in the sort_rules array shown by the spinner
        // below; 0 is used when nothing is stored.
        listFileAdapter.setSortRule(prefs.getInt("sort rule", 0));

        spinnerSort = (Spinner) findViewById(R.id.spinner);
        // Serves the sort_rules strings by position; getItem and getItemId carry no data, since
        // only the selected position is used.
        spinnerSort.setAdapter(new SpinnerAdapter() {
            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
            }

            @Override
            public int getCount() {
                return sortRules.length;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new TextView is built on every call, styled the same as the drop-down rows.
                TextView textView = new TextView(mContext);
                int padding = mContext.getResources().getDimensionPixelOffset(R.dimen.btn_padding);
                textView.setPadding(padding, padding, padding, padding);
                textView.setBackgroundColor(mContext.getResources().getColor(R.color.colorBackground));
                textView.setText(sortRules[position]);
                textView.setTextColor(getResources().getColor(android.R.color.white));
                return textView;
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView textView = new TextView(mContext);
                int padding = mContext.getResources().getDimensionPixelOffset(R.dimen.btn_padding);
                textView.setPadding(padding, padding, padding, padding);
                textView.setBackgroundColor(mContext.getResources().getColor(R.color.colorBackground));
                textView.setText(sortRules[position]);
                textView.setTextColor(getResources().getColor(android.R.color.white));
                return textView;
            }
        });
        // Selection is set before the listener is attached, and the listener below skips a
        // position equal to the stored one, so restoring the saved rule does not rewrite it or
        // sort again.
        spinnerSort.setSelection(prefs.getInt("sort rule", 0));
        spinnerSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != prefs.getInt("sort rule", 0)) {
                    // The rule is saved before sorting so the next launch restores it.
                    prefs.edit().putInt("sort rule", position).commit();
                    listFileAdapter.setSortRule(position);
                    listFileAdapter.getListAndSort();
                    listFileAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Binding starts at launch so the service is usually connected before the first download
        // click.
        prepareService();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        }
    }

    private void showFilesList(boolean flag) {
        // Also read by onBackPressed so Back closes the file panel before leaving the activity.
        isShowingFileList = flag;
        if (flag) {
            layoutMain.setVisibility(View.INVISIBLE);
            layoutShowFiles.setVisibility(View.VISIBLE);
            // The list is read again each time the panel opens, so files saved since the last
            // visit appear.
            lvFies.setAdapter(listFileAdapter);
            listFileAdapter.getListAndSort();
            listFileAdapter.notifyDataSetChanged();
            // Focus is moved to a control on the panel just shown, and back to the list button
            // when it closes.
            spinnerSort.requestFocus();
        } else {
            layoutMain.setVisibility(View.VISIBLE);
            layoutShowFiles.setVisibility(View.INVISIBLE);
            btnFileList.requestFocus();
        }
    }

    private void checkPermission() {
        // Both permissions are requested only when external storage writing is missing; the order
        // of the array fixes which index onRequestPermissionsResult checks.
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION);
        }
    }

    private void prepareService() {
        Intent intent = new Intent(MainActivity.this, DownloadService.class);
        // BIND_AUTO_CREATE creates the service if needed; the result arrives later in
        // mServiceConnection.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void downloadComplete(String filePath, String mime) {

        // This callback can arrive off the UI thread, so widget updates are posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enableButtons(true);
                btnDownload.setEnabled(true);
                Toast.makeText(mContext, "File saved as " + filePath, Toast.LENGTH_LONG).show();
            }
        });

        if (cbOpen.isChecked()) {
            String mMime;
            // The service's MIME type wins; otherwise it is guessed from the file's extension,
            // e.g. a path ending in .pdf gives application/pdf, and an unknown extension gives
            // null.
            if (mime != null) {
                mMime = mime;
            } else {
                mMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(filePath));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent intent = new Intent();
                // From Android N, a content URI from the FileProvider, whose authority is the
                // package name, replaces a file URI, and read permission is granted to the opening
                // app.
                Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName(), new File(filePath));

                // Any path containing .apk goes to the package installer in a new, cleared task;
                // all other files open with ACTION_VIEW.
                if (filePath.contains(".apk")) {
                    intent.setDataAndType(uri, mMime);
                    intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, mMime);
                }
                startActivity(intent);

            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Below Android N a plain file URI is passed, and NEW_TASK is set on the Intent.
                intent.setDataAndType(Uri.fromFile(new File(filePath)), mMime);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * The file list and download buttons are toggled together so neither panel can be used while a
     * URL is loading or downloading.
     */
    private void enableButtons(boolean flag) {
        btnFileList.setEnabled(flag);
        btnDownload.setEnabled(flag);
    }

    @Override
    public void downloadTerminate() {
        // Only shows the message; buttons are enabled again in postDowload.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, "Download failed", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Index 1 is WRITE_EXTERNAL_STORAGE, the second entry requested; the length check skips an
        // empty result from a cancelled request, and a denied write closes the activity.
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 1
                && grantResults[1] != PackageManager.PERMISSION_GRANTED) {
            finish();
        }
    }

    @Override
    public void updateProgress(double current, double length) {
        // Gives a percentage, e.g. 250 of 1000 bytes is 25; a length of 0 gives NaN or Infinity,
        // which the int cast turns into 0 or Integer.MAX_VALUE.
        progressBar.setProgress((int) (current * 100 / length));
    }

    @Override
    public void noApplication() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, "Found no Application to open downloaded file", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void postDowload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enableButtons(true);
            }
        });

    }

    @Override
    protected void onDestroy() {
        // The service is stopped and unbound before the WebView is destroyed.
        stopService();
        webView.destroy();
        super.onDestroy();
    }

    public void stopService() {
        mContext.stopService(new Intent(mContext, DownloadService.class));
        mContext.unbindService(mServiceConnection);
    }

    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to the service's own binder class to reach the service instance
            // directly, then this activity registers as its callback.
            DownloadService.DownloadServiceBinder b = (DownloadService.DownloadServiceBinder) binder;
            downloadService = b.getService();
            downloadService.setDownloadServiceCallback(MainActivity.this);
            mBoundToService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared, so the next download click binds again.
            mBoundToService = false;
        }
    };

    @Override
    public void onBackPressed() {
        if (isShowingFileList) {
            showFilesList(false);
        } else {
            super.onBackPressed();
        }
    }

    private boolean isTelevision() {
        int uiMode = mContext.getResources().getConfiguration().uiMode;
        // uiMode also carries night-mode bits, so only the type bits are compared; this decides
        // the extra side padding set in onCreate.
        return (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
