package tv.caja.downlaoder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as Android and its user do under Robolectric: binds DownloadService, launches
 * MainActivity from the launcher intent, serves files from a local HTTP server and waits for the
 * service's callbacks on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    /**
     * Downloads land here; setUpFolderAndServer empties it before every test.
     */
    final File folder = new File(Common.FOLDER_PATH);
    /**
     * Maps request paths to response bodies. A path with no entry gets a 404 with no body.
     */
    final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;

    @Before
    public void setUpFolderAndServer() throws IOException {
        // Common.FOLDER_PATH is fixed when first read; external storage is kept its parent.
        ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().toPath());
        // The folder is created first because listFiles returns null when the directory does not
        // exist.
        folder.mkdirs();
        for (File f : folder.listFiles()) {
            f.delete();
        }
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, which the 404 needs.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, DownloadService.class);
        // The binder is registered before the activity is set up, so a bind made during setup
        // receives this service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.buildService(DownloadService.class, bind).create().get().onBind(bind));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs posted main-looper work, such as the service-connection callback, before the test
        // continues.
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the URL, clicks Download and plays the WebView engine's part for a download. */
    static void download(MainActivity activity, String url, String contentDisposition, String mime) {
        ((EditText) activity.findViewById(R.id.etURL)).setText(url);
        activity.findViewById(R.id.btnDownload).performClick();
        // The shadow WebView never starts a download itself. The listener is called as the engine
        // would, with an empty user agent and zero content length.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "", contentDisposition, mime, 0);
    }

    /** Runs the main looper until the condition holds, for the service's thread posts to it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows 10 seconds before failing with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // The service's thread posts to the main looper, so the looper is idled on every pass.
            idle();
        }
    }

    static boolean toastIs(String text) {
        // Only the latest toast counts. With no toast the result is false, not an error.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }
}
