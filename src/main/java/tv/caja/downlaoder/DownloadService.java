/*
 * Downloads a URL into the shared download folder on a background thread and reports the result
 * through a callback. A client binds, reaches the service through the binder, and must call
 * setDownloadServiceCallback before startDownload. It then receives updateProgress per chunk,
 * downloadComplete or a failure callback, and finally postDowload, all on the download thread
 * rather than the main thread.
 */
package tv.caja.downlaoder;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends Service {
    private Context mContext;

    /**
     * Returned by onBind; local clients cast to it and call getService to reach this instance
     * directly.
     */
    public class DownloadServiceBinder extends Binder {
        DownloadService getService() {
            return DownloadService.this;
        }
    }

    public interface DownloadServiceCallback {
        public void noApplication();

        public void updateProgress(double currentLength, double totalLength);

        public void downloadComplete(String downloadDestinationPath, String mimeType);

        public void downloadTerminate();

        public void postDowload();
    }

    private DownloadServiceCallback downloadServiceCallback;

    @Override
    public IBinder onBind(Intent intent) {
        return new DownloadServiceBinder();
    }

    /**
     * The callback object must also be a Context, otherwise the cast throws ClassCastException;
     * running downloads read the field on each call, so replacing it redirects them too.
     */
    public void setDownloadServiceCallback(DownloadServiceCallback downloadServiceCallback) {
        this.downloadServiceCallback = downloadServiceCallback;
        this.mContext = (Context) downloadServiceCallback;
    }

    /**
     * Each call starts its own thread, so downloads can overlap and all report to one callback; a
     * null fileName means the name is guessed from the URL.
     */
    public void startDownload(final String path, final String fileName, final String mime) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    URL url = new URL(path);
                    // getContentLength gives -1 when the server sends no length, and that value
                    // reaches updateProgress as totalLength.
                    URLConnection conection = url.openConnection();
                    conection.connect();
                      // this will be useful so that you can show a typical 0-100% progress bar
                    double lenghtOfFile = conection.getContentLength();

                    // download the file
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);

                    // A failed mkdirs is only logged; it surfaces later as an IOException when the
                    // output file is opened.
                    File filesDownloader = new File(Common.FOLDER_PATH);
                    if (!filesDownloader.exists()) {
                        boolean isCreate = filesDownloader.mkdirs();
                        Log.i("MainActivity", "makedir " + isCreate);
                    }
                    String mFileName;
                    if (fileName != null)
                        mFileName = fileName;
                    else
                        mFileName = URLUtil.guessFileName(path, null, null);

                    File outputFile = new File(Common.FOLDER_PATH + mFileName);
                    // Example: fileName "../x.apk" resolves outside the folder, so the check
                    // fails, input is closed and downloadTerminate is reported; the appended
                    // separator stops a sibling folder sharing the name prefix from passing.
                    String basePath = filesDownloader.getCanonicalPath() + File.separator;
                    if (!outputFile.getCanonicalPath().startsWith(basePath)) {
                        input.close();
                        throw new IOException("File name outside download folder: " + mFileName);
                    }

                    // both streams are closed when the block ends, also when a read or write fails
                    try (input; OutputStream output = new FileOutputStream(outputFile)) {
                        // Reads up to 1024 bytes at a time and reports the running total before
                        // writing each chunk.
                        byte data[] = new byte[1024];

                        double total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            total +=count;
                            downloadServiceCallback.updateProgress(total,lenghtOfFile);
                            // writing data to file
                            output.write(data, 0, count);
                        }

                        // flushing output
                        output.flush();
                    }

                    // Reached only after both streams are closed, so the file is complete when the
                    // callback sees it.
                    downloadServiceCallback.downloadComplete(Common.FOLDER_PATH + mFileName,mime);

                } catch (ActivityNotFoundException e) {
                    // An ActivityNotFoundException, such as one from a callback, is reported as
                    // noApplication rather than a failed download.
                    e.printStackTrace();
                    downloadServiceCallback.noApplication();
                } catch (IOException e) {
                    e.printStackTrace();
                    downloadServiceCallback.downloadTerminate();
                } catch (Exception e) {
                    e.printStackTrace();
                    downloadServiceCallback.downloadTerminate();
                }finally {
                    // Runs after every outcome, following downloadComplete or a failure callback.
                    downloadServiceCallback.postDowload();
                }

            }
        });


        thread.start();
    }



}
