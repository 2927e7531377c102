/*
 * Robolectric tests that drive MainActivity through its lifecycle and check what it passes to the
 * page's WebView: notification channels on launch, shared text and files copied under files/shared
 * and handed to window callbacks, the AndroidBridge reads of pending shares and shared files, and
 * the APK download and install path. Most tests start the activity through launch(), which also
 * idles the main looper so posted work has run. await() polls for results that background threads
 * post back. A local HTTP server, started in setUp for every test, serves the download bodies. The
 * WebView's last evaluated script is the main output the tests inspect. The controller and
 * activity fields are set by whichever code launched, so helpers such as bridge(), shared() and
 * apk() only work after that.
 */
package com.yourcompany.crmmessenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Gives the WebView shadow a current package to report while the activity builds its
        // WebView.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // FileProvider keeps each authority's roots in a static cache, which outlives a test's files dir
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();

        // A local server for the APK: /apk is 2 MiB, /small 1 KiB, anything else an error
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request path reaches this one handler, so any path other than /apk and /small
        // falls through to the 500 branch.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // 2 << 20 is 2,097,152 bytes (2 MiB), the size downloadApkSavesAndStartsInstaller
            // expects on disk; every other path gets a 1024-byte body.
            byte[] body = new byte[path.equals("/apk") ? 2 << 20 : 1024];
            // /small answers 200 with only 1 KiB, while /error answers 500 with the same 1 KiB
            // body; failedDownloadsReportErrorAndLeaveNoApk expects both to fail.
            exchange.sendResponseHeaders(path.equals("/apk") || path.equals("/small") ? 200 : 500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, so it does not hold its thread or port past the
        // test.
        server.stop(0);
    }

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        // setup() runs create, start and resume; idleFor then advances the paused main looper by 3
        // s so that work posted with a delay also runs.
        activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private ShadowWebView webView() {
        return shadowOf(activity.getBridge().getWebView());
    }

    private MainActivity.DownloadInterface bridge() {
        // Fetches the object the activity registered under the JavaScript name "AndroidBridge";
        // the cast fails if a different type was registered.
        return (MainActivity.DownloadInterface) webView().getJavascriptInterface("AndroidBridge");
    }

    private String lastJs() {
        // String.valueOf turns a null (no script evaluated yet) into "null", so callers can use
        // contains or endsWith without a null check.
        return String.valueOf(webView().getLastEvaluatedJavascript());
    }

    // Runs the main looper until a background thread's work has shown
    private void await(BooleanSupplier done) throws InterruptedException {
        // Waits at most 1000 × 10 ms, about 10 s, idling the main looper each round so results
        // that background threads post to it get delivered.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never became true within the limit.
        assertTrue(done.getAsBoolean());
    }

    private Uri content(String id, String displayName, byte[] bytes) {
        Uri uri = Uri.parse("content://test.provider/" + id);
        // The supplier builds a new ByteArrayInputStream on each open, so repeated reads of the
        // URI each see all the bytes.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        if (displayName != null) {
            // With a display name, every query on the URI returns this cursor: any column maps to
            // index 0 and returns the name. With null, no cursor is set, and the activity picks
            // its own file name.
            shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
                @Override public boolean moveToFirst() { return true; }
                @Override public int getColumnIndex(String column) { return 0; }
                @Override public String getString(int index) { return displayName; }
                @Override public void close() {}
            });
        }
        return uri;
    }

    private File shared(String name) {
        // shared("") yields the shared directory itself.
        return new File(activity.getFilesDir(), "shared/" + name);
    }

    @Test
    public void launchCreatesBridgeInterfaceAndChannels() {
        launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(bridge() instanceof MainActivity.DownloadInterface);

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        NotificationChannel messages = manager.getNotificationChannel("messages");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, messages.getImportance());
        assertEquals("Уведомления о новых сообщениях", messages.getDescription());
        assertTrue(messages.shouldVibrate() && messages.shouldShowLights() && messages.canShowBadge());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("system").getImportance());
    }

    @Test
    public void sharedTextIsHandedToPageAndKeptOnce() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
        launch(share);
        String json = "{\"mimeType\":\"text\",\"filePath\":\"\",\"text\":\"hello\"}";
        assertTrue(lastJs().contains("window.__onSharedFile(" + json + ")"));
        // The pending share is handed out once; the second read returns "".
        assertEquals(json, bridge().getPendingShare());
        assertEquals("", bridge().getPendingShare());

        // Once the page has taken a share (WebView answers the JSON string "ok"), nothing is kept
        controller.newIntent(share);
        shadowOf(Looper.getMainLooper()).idle();
        webView().getLastEvaluatedJavascriptCallback().onReceiveValue("\"ok\"");
        assertEquals("", bridge().getPendingShare());
    }

    @Test
    public void sharedFileIsCopiedHandedToPageAndKeptWithContent() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        byte[] bytes = {1, 2, 3};
        // Puts the activity into the stopped state, so the share arrives through onNewIntent
        // rather than at launch.
        controller.pause().stop();
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, content("photo", null, bytes)));
        shadowOf(Looper.getMainLooper()).idle();

        File[] files = shared("").listFiles();
        assertEquals(1, files.length);
        // With no display name, the copy gets a generated shared_<digits>.jpg name, even though
        // the type is image/png.
        assertTrue(files[0].getName().matches("shared_\\d+\\.jpg"));
        assertArrayEquals(bytes, Files.readAllBytes(files[0].toPath()));
        // org.json escapes '/' as "\/", hence "image\/png"; the call is guarded so it does nothing
        // when the page lacks the handler.
        assertTrue(lastJs().startsWith("if(window.__onSharedFile){window.__onSharedFile({\"mimeType\":\"image\\/png\""));
        assertTrue(lastJs().contains(files[0].getName()));

        JSONObject pending = new JSONObject(bridge().getPendingShare());
        assertEquals(files[0].getAbsolutePath(), pending.getString("filePath"));
        // Besides the path, the pending JSON carries the file's bytes as Base64 without line
        // breaks.
        assertEquals(Base64.encodeToString(bytes, Base64.NO_WRAP), pending.getString("base64"));
        assertEquals("", bridge().getPendingShare());

        // Back on screen, the share that was taken is not handled again
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("", bridge().getPendingShare());
    }

    @Test
    public void severalSharedFilesAreCopiedAndHandedToPage() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class);
        // get() creates the activity without running onCreate, so content() can use its content
        // resolver and the intent can be set before setup().
        activity = controller.get();
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(
                content("a", "a.pdf", new byte[] {1}), content("b", "b.pdf", new byte[] {2})));
        activity.setIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        controller.setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertArrayEquals(new byte[] {1}, Files.readAllBytes(shared("a.pdf").toPath()));
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(shared("b.pdf").toPath()));
        // The expected JSON is built with JSONObject so its escaping and key order match what the
        // activity writes.
        String data = new JSONObject().put("mimeType", "application/pdf")
                .put("files", new JSONArray().put(shared("a.pdf").getAbsolutePath()).put(shared("b.pdf").getAbsolutePath()))
                .put("text", "").toString();
        assertTrue(lastJs().contains("window.__onSharedFiles(" + data + ")"));
        // For several files, the pending share is the same JSON prefixed with "multi:".
        assertEquals("multi:" + data, bridge().getPendingShare());
    }

    @Test
    public void shareRulesKeepIntakeInsideSharedDir() {
        launch(new Intent(Intent.ACTION_MAIN));
        // A send intent with no MIME type leaves nothing pending.
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "no type"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", bridge().getPendingShare());

        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, content("x", "../x.png", new byte[] {7})));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shared("x.png").exists());
        assertFalse(new File(activity.getFilesDir(), "x.png").exists());
    }

    @Test
    public void readSharedFileAnswersCallbackOnlyInsideSharedDir() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // One readable file inside shared and one under updates, next to it, to check that paths
        // outside shared are refused.
        shared("").mkdirs();
        Files.write(shared("doc.pdf").toPath(), new byte[] {9, 8});
        File outside = new File(activity.getFilesDir(), "updates/x.pdf");
        outside.getParentFile().mkdirs();
        Files.write(outside.toPath(), new byte[] {1});

        bridge().readSharedFile(shared("doc.pdf").getAbsolutePath(), "cb1");
        // readSharedFile answers off the main thread, so the test waits for the callback script,
        // window[...]['cb1'](base64, mime).
        await(() -> lastJs().contains("'cb1']("));
        assertTrue(lastJs().endsWith("['cb1']('" + Base64.encodeToString(new byte[] {9, 8}, Base64.NO_WRAP) + "','application/pdf')"));

        // getPath() keeps the "..", so this path names updates/x.pdf outside shared; the callback
        // gets null.
        bridge().readSharedFile(shared("../updates/x.pdf").getPath(), "cb2");
        await(() -> lastJs().contains("'cb2']("));
        assertTrue(lastJs().endsWith("['cb2'](null)"));

        // A missing file inside shared also gets a null callback.
        bridge().readSharedFile(shared("missing.pdf").getPath(), "cb3");
        await(() -> lastJs().contains("'cb3']("));
        assertTrue(lastJs().endsWith("['cb3'](null)"));
    }

    private File apk() {
        return new File(activity.getFilesDir(), "updates/crm-messenger.apk");
    }

    // Launches, lets the app install packages or not, and makes the page's call for the APK at path
    private ShadowActivity download(boolean mayInstall, String path) {
        launch(new Intent(Intent.ACTION_MAIN));
        // Set before downloadApk, so the install permission check after the download sees this
        // value.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(mayInstall);
        bridge().downloadApk(base + path);
        return shadowOf(activity);
    }

    private Intent awaitInstallPermissionScreen(ShadowActivity shadow) throws InterruptedException {
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(1234, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:com.yourcompany.crmmessenger", settings.intent.getDataString());
        assertEquals(settings.intent, shadow.getNextStartedActivity());
        return settings.intent;
    }

    private void assertInstallerStarted(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://com.yourcompany.crmmessenger.fileprovider/updates/crm-messenger.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void downloadApkSavesAndStartsInstaller() throws Exception {
        ShadowActivity shadow = download(true, "/apk");
        await(() -> shadow.peekNextStartedActivity() != null);
        assertInstallerStarted(shadow.getNextStartedActivity());
        assertEquals(2 << 20, apk().length());
        // A progress of 100 is the last script the page receives on success.
        assertEquals("window.__onDownloadProgress && window.__onDownloadProgress(100)", lastJs());
    }

    @Test
    public void installPermissionGrantedThenStartsInstaller() throws Exception {
        ShadowActivity shadow = download(false, "/apk");
        Intent settings = awaitInstallPermissionScreen(shadow);
        // Granting before returning RESULT_OK lets the result handler start the installer at once,
        // with no await needed.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadow.receiveResult(settings, Activity.RESULT_OK, null);
        assertInstallerStarted(shadow.getNextStartedActivity());
    }

    @Test
    public void installPermissionStillRefusedStartsNothing() throws Exception {
        ShadowActivity shadow = download(false, "/apk");
        // The permission stays refused and the result is RESULT_CANCELED, so no installer intent
        // follows.
        shadow.receiveResult(awaitInstallPermissionScreen(shadow), Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void failedDownloadsReportErrorAndLeaveNoApk() throws Exception {
        // Each path launches a new activity; both downloads must report progress -1, leave no APK
        // file and start no installer.
        for (String path : new String[] {"/small", "/error"}) {
            ShadowActivity shadow = download(true, path);
            await(() -> lastJs().endsWith("(-1)"));
            assertFalse(apk().exists());
            assertNull(shadow.getNextStartedActivity());
        }
    }
}
