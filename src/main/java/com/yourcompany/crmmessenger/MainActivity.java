/*
 * Hosts the Capacitor web app and connects two native features to its WebView: content shared into
 * the app, and self-update by APK download. Shared content arrives through onNewIntent or the
 * launch intent checked in onStart. handleShareIntent copies each stream into files/shared, turns
 * the result into JSON, buffers it in pendingShareJson and pushes it to window.__onSharedFile or
 * window.__onSharedFiles, clearing the buffer only when the page answers 'ok'. The page can
 * instead pull the buffer through AndroidBridge.getPendingShare, or read a copied file with
 * readSharedFile. The APK download runs on a worker thread, reports percentages to
 * window.__onDownloadProgress (-1 on failure) and installs on the main thread.
 */
package com.yourcompany.crmmessenger;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    // Buffer: stores data if JS wasn't ready when intent arrived
    private volatile String pendingShareJson = null;
    /**
     * FileProvider URI of a downloaded APK, parked while the user is sent to grant install
     * permission; onActivityResult consumes and clears it.
     */
    private Uri pendingInstallUri = null;
    /**
     * WebView calls and the installer launch must happen on the main thread, so worker threads and
     * delayed retries post through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Last intent passed to share handling, compared by reference in onStart so the same intent is
     * not copied again on every restart.
     */
    private Intent processedIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createNotificationChannel();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Recorded so the onStart that may follow skips this intent unless its data is still
        // undelivered.
        processedIntent = intent;
        handleShareIntent(intent);
    }

    // ===================================================
    // Handle incoming share intent (file copy into private dir)
    // ===================================================
    private void handleShareIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        String type = intent.getType();
        // An intent without a MIME type is ignored, even if it carries text.
        if (type == null) return;

        try {
            if (Intent.ACTION_SEND.equals(action)) {
                if ("text/plain".equals(type)) {
                    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (text != null) {
                        // Text shares reach JS with mimeType "text" and an empty filePath.
                        sendSharedDataToJS("text", null, text);
                    }
                } else {
                    Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (fileUri != null) {
                        String filePath = copySharedFile(fileUri, type);
                        if (filePath != null) {
                            sendSharedDataToJS(type, filePath, null);
                        }
                    }
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uris != null) {
                    JSONArray paths = new JSONArray();
                    // Files that fail to copy are skipped, so the array may be shorter than the
                    // intent's list, and all entries share the intent's one MIME type.
                    for (Uri uri : uris) {
                        String filePath = copySharedFile(uri, type);
                        if (filePath != null) paths.put(filePath);
                    }
                    // Nothing is sent when every copy failed.
                    if (paths.length() > 0) {
                        sendSharedFilesArrayToJS(paths, type);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CRM_SHARE", "handleShareIntent error: " + e.getMessage(), e);
        }
    }

    // Copy shared file to app private dir (fast: stream copy, no base64)
    private String copySharedFile(Uri uri, String mimeType) {
        // The input stream is opened first, so an unreadable URI returns null before any file is
        // created.
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) return null;

            // The extension is used only for the fallback name: image/png with no display name
            // gives shared_12345.jpg, and application/pdf gives shared_12345.bin.
            String ext = ".bin";
            if (mimeType != null && mimeType.startsWith("image/")) ext = ".jpg";
            else if (mimeType != null && mimeType.startsWith("video/")) ext = ".mp4";

            // Queried only for DISPLAY_NAME; a null cursor or missing column keeps the fallback
            // name.
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            String fileName = "shared_" + System.currentTimeMillis() + ext;
            if (cursor != null && cursor.moveToFirst()) {
                int nameIdx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (nameIdx >= 0) {
                    String name = cursor.getString(nameIdx);
                    // Keep only the last path segment so the name cannot leave the target dir
                    if (name != null) fileName = new File(name).getName();
                }
            }
            if (cursor != null) cursor.close();

            // Copies keep the provider's display name, so sharing a file with the same name again
            // overwrites the earlier copy.
            File outDir = new File(getFilesDir(), "shared");
            if (!outDir.exists()) outDir.mkdirs();
            File outFile = new File(outDir, fileName);

            // Streams in 8 KiB chunks; the inner try closes the output and the outer one closes
            // the input.
            try (FileOutputStream output = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = input.read(buffer)) != -1) {
                    output.write(buffer, 0, n);
                }
            }

            // This absolute path is what JS later passes to readSharedFile, which accepts only
            // paths under files/shared.
            return outFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e("CRM_SHARE", "copySharedFile error: " + e.getMessage());
            return null;
        }
    }

    // Store single file into pending buffer + try sending immediately
    private void sendSharedDataToJS(String mimeType, String filePath, String text) {
        try {
            JSONObject data = new JSONObject();
            // Missing values become empty strings, so the page always receives all three string
            // keys.
            data.put("mimeType", mimeType != null ? mimeType : "");
            data.put("filePath", filePath != null ? filePath : "");
            data.put("text", text != null ? text : "");
            final String json = data.toString();

            // Buffered before the post so that if the page has no handler yet, the onStart retry
            // or getPendingShare can still deliver it.
            pendingShareJson = json; // buffer it

            // Try immediately — if ready, consume the buffer
            mainHandler.post(() -> {
                try {
                    WebView wv = getBridge().getWebView();
                    if (wv == null) return;
                    // The script ends with 'ok' or 'wait'. evaluateJavascript reports the result
                    // JSON-encoded, so success arrives as "\"ok\"" with quotes, and only then is
                    // the buffer cleared.
                    wv.evaluateJavascript(
                        "if(window.__onSharedFile){window.__onSharedFile(" + json + ");'ok'}else{'wait'}",
                        v -> {
                            if ("\"ok\"".equals(v)) pendingShareJson = null;
                        }
                    );
                } catch (Exception e) {
                    Log.e("CRM_SHARE", "sendToJS error: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            Log.e("CRM_SHARE", "sendSharedDataToJS error: " + e.getMessage());
        }
    }

    // Store file ARRAY into pending buffer + try sending immediately
    private void sendSharedFilesArrayToJS(final JSONArray paths, String mimeType) {
        try {
            JSONObject data = new JSONObject();
            data.put("mimeType", mimeType != null ? mimeType : "");
            data.put("files", paths);
            data.put("text", "");
            // The prefix marks only the buffered form; the pushed script gets the bare object,
            // rebuilt from data below.
            final String json = "multi:" + data.toString();

            pendingShareJson = json; // buffer it

            mainHandler.post(() -> {
                try {
                    WebView wv = getBridge().getWebView();
                    if (wv == null) return;
                    String inner = data.toString();
                    wv.evaluateJavascript(
                        "(function(){if(window.__onSharedFiles){window.__onSharedFiles(" + inner + ");return 'ok';}return 'wait';})()",
                        v -> {
                            if ("\"ok\"".equals(v)) pendingShareJson = null;
                        }
                    );
                } catch (Exception e) {
                    Log.e("CRM_SHARE", "sendArrayToJS error: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            Log.e("CRM_SHARE", "sendSharedFilesArrayToJS error: " + e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The bridge is added on every start; WebView exposes a newly added object only after the
        // next page load.
        getBridge().getWebView().addJavascriptInterface(new DownloadInterface(), "AndroidBridge");

        // Check for pending share intent (only if not already processed or still pending)
        Intent intent = getIntent();
        // Runs for a new intent, including the launch intent on first start since processedIntent
        // begins null, or when a share is still undelivered; in that case the same intent's files
        // are copied again. A plain launch has no type and stops early in handleShareIntent.
        if (intent != processedIntent || pendingShareJson != null) {
            processedIntent = intent;
            // Process the intent (copies file to private dir, sets pendingShareJson)
            mainHandler.postDelayed(() -> {
                handleShareIntent(intent);
                // Try once more to send pending data to JS
                mainHandler.postDelayed(() -> {
                    if (pendingShareJson == null) return;
                    final String json = pendingShareJson;
                    // Several files are kept as "multi:{...}" and go to __onSharedFiles
                    final boolean multi = json.startsWith("multi:");
                    final String fn = multi ? "window.__onSharedFiles" : "window.__onSharedFile";
                    WebView wv = getBridge().getWebView();
                    if (wv == null) return;
                    wv.evaluateJavascript(
                        "(function(){if(" + fn + "){" + fn + "(" + (multi ? json.substring("multi:".length()) : json) + ");return 'ok';}return 'wait';})()",
                        v -> {
                            if ("\"ok\"".equals(v)) pendingShareJson = null;
                        }
                    );
                }, 2000);  // 2 sec for WebView JS to be ready
            }, 500);
        }
    }

    // ===================================================
    // APK Download (runs in background thread)
    // ===================================================
    private void doDownload(String downloadUrl) {
        try {
            File updatesDir = new File(getFilesDir(), "updates");
            if (!updatesDir.exists()) updatesDir.mkdirs();

            // A fixed name, deleted first, so a failed attempt leaves no earlier APK to be
            // installed by mistake.
            File apkFile = new File(updatesDir, "crm-messenger.apk");
            if (apkFile.exists()) apkFile.delete();

            // 1 is sent before connecting so the page can show that the download started.
            sendProgress(1);

            URL url = new URL(downloadUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 30 s to connect, and 60 s allowed for each read.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            conn.connect();

            // getContentLength returns -1 when the server gives no length, which disables
            // percentages and the size-match check below.
            int totalSize = conn.getContentLength();
            try (InputStream input = conn.getInputStream();
                 FileOutputStream output = new FileOutputStream(apkFile)) {

                byte[] buffer = new byte[8192];
                int bytesRead;
                long downloaded = 0;
                int lastProgress = 0;

                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                    downloaded += bytesRead;
                    if (totalSize > 0) {
                        // Long arithmetic avoids int overflow, for example 5,000,000 of 20,000,000
                        // bytes gives 25. A value is sent only when it rises, so at most about a
                        // hundred posts are made.
                        int progress = (int) (downloaded * 100 / totalSize);
                        if (progress > lastProgress) {
                            lastProgress = progress;
                            sendProgress(progress);
                        }
                    }
                }

                output.flush();
            } finally {
                conn.disconnect();
            }

            long finalSize = apkFile.length();
            Log.d("CRM_UPDATE", "Downloaded to: " + apkFile.getAbsolutePath() + " size=" + finalSize + " expected=" + totalSize);

            // A body shorter than the announced length counts as truncated; the file is removed
            // and -1 sent.
            if (totalSize > 0 && finalSize < totalSize) {
                Log.e("CRM_UPDATE", "Incomplete download: " + finalSize + " < " + totalSize);
                apkFile.delete();
                sendProgress(-1);
                return;
            }

            // The 1 MiB (1048576-byte) minimum applies whether or not the length was known.
            if (finalSize < 1048576) { // less than 1MB
                Log.e("CRM_UPDATE", "File too small: " + finalSize);
                apkFile.delete();
                sendProgress(-1);
                return;
            }

            // Install on UI thread
            mainHandler.post(() -> installApk(apkFile));

        } catch (Exception e) {
            // Any exception, including a bad URL or a non-2xx response from getInputStream,
            // reports -1 to the page.
            Log.e("CRM_UPDATE", "Download error: " + e.getMessage(), e);
            sendProgress(-1);
        }
    }

    // ===================================================
    // APK Install (UI thread)
    // ===================================================
    private void installApk(File apkFile) {
        try {
            // 100 is sent before install, even when the permission screen comes first.
            sendProgress(100);

            // The authority must match a provider declared as package name plus ".fileprovider"
            // whose paths cover files/updates; otherwise getUriForFile throws and the catch sends
            // -1.
            Uri apkUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                apkFile
            );
            Log.d("CRM_UPDATE", "Install URI: " + apkUri);

            // Android 8+: check permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26+ installing needs the user's unknown-sources grant for this app, so
                // the user is sent to that screen first.
                if (!getPackageManager().canRequestPackageInstalls()) {
                    pendingInstallUri = apkUri;
                    Intent permIntent = new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())
                    );
                    permIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Request code 1234 is matched in onActivityResult to resume the install.
                    startActivityForResult(permIntent, 1234);
                    return;
                }
            }

            launchInstaller(apkUri);
        } catch (Exception e) {
            Log.e("CRM_UPDATE", "Install error: " + e.getMessage(), e);
            sendProgress(-1);
        }
    }

    private void launchInstaller(Uri apkUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Log.d("CRM_UPDATE", "Launching installer");
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Permission is checked again because the user may have returned without granting it; then
        // nothing launches and no progress is sent. The URI is cleared either way so a later
        // result cannot reinstall.
        if (requestCode == 1234 && pendingInstallUri != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().canRequestPackageInstalls()) {
                launchInstaller(pendingInstallUri);
            }
            pendingInstallUri = null;
        }
    }

    // ===================================================
    // Progress callback to JS (runs on UI thread)
    // ===================================================
    private void sendProgress(int percent) {
        // Callable from any thread; the && guard makes it a no-op when the page defines no
        // progress hook. Values are 1 to 100, or -1 on failure.
        mainHandler.post(() -> {
            WebView wv = getBridge().getWebView();
            if (wv != null) {
                wv.evaluateJavascript(
                    "window.__onDownloadProgress && window.__onDownloadProgress(" + percent + ")",
                    null
                );
            }
        });
    }

    private void createNotificationChannel() {
        // Channels exist only on API 26+. Repeating this on every onCreate is allowed, and for an
        // existing id the platform keeps the user's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel messagesChannel = new NotificationChannel(
                "messages",
                "Сообщения",
                NotificationManager.IMPORTANCE_HIGH
            );
            messagesChannel.setDescription("Уведомления о новых сообщениях");
            messagesChannel.enableVibration(true);
            messagesChannel.enableLights(true);
            messagesChannel.setShowBadge(true);

            NotificationChannel systemChannel = new NotificationChannel(
                "system",
                "Системные",
                NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(messagesChannel);
                manager.createNotificationChannel(systemChannel);
            }
        }
    }

    // ===================================================
    // JS Interface: downloadApk + shared file access
    // ===================================================
    public class DownloadInterface {
        /**
         * Runs on the WebView's JavaScript thread, so the download moves to a new thread and the
         * call returns at once; results come back only through __onDownloadProgress.
         */
        @JavascriptInterface
        public void downloadApk(final String downloadUrl) {
            new Thread(() -> doDownload(downloadUrl)).start();
        }

        // Returns and clears pending share data
        @JavascriptInterface
        public String getPendingShare() {
            // Read-and-clear delivers a share once and also stops later push retries from
            // resending it.
            String data = pendingShareJson;
            pendingShareJson = null;
            // Multi-file data is returned with its "multi:" prefix, which the caller must strip
            // before reading each path through readSharedFile.
            if (data == null || data.isEmpty()) return "";

            // For multi-files, return as-is
            if (data.startsWith("multi:")) return data;

            // For single file: read base64 here
            try {
                JSONObject json = new JSONObject(data);
                String filePath = json.optString("filePath", "");
                if (!filePath.isEmpty()) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // The whole file is loaded into memory and Base64 grows it by a third, so
                        // a 3 MB image returns as about 4 MB of text.
                        byte[] bytes = new byte[(int) file.length()];
                        FileInputStream fis = new FileInputStream(file);
                        fis.read(bytes);
                        fis.close();
                        String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
                        json.put("base64", base64);
                        return json.toString();
                    }
                }
            } catch (Exception e) {
                Log.e("CRM_SHARE", "getPendingShare read error: " + e.getMessage());
            }
            // Text shares, missing files and read errors fall through to the original JSON without
            // a base64 key.
            return data;
        }

        @JavascriptInterface
        public void readSharedFile(String filePath, String callbackId) {
            new Thread(() -> {
                try {
                    File file = new File(filePath);
                    // Only existing files whose canonical path lies inside files/shared are read;
                    // anything else gets a null callback.
                    if (!file.exists() || !isInSharedDir(file)) {
                        evalJS(callbackId, null, null);
                        return;
                    }
                    byte[] bytes = new byte[(int) file.length()];
                    FileInputStream fis = new FileInputStream(file);
                    fis.read(bytes);
                    fis.close();
                    String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
                    // The MIME type comes from the file extension, not from the original share's
                    // type.
                    String mimeType = getMimeType(filePath);
                    evalJS(callbackId, base64, mimeType);
                } catch (Exception e) {
                    Log.e("CRM_SHARE", "readSharedFile error: " + e.getMessage());
                    evalJS(callbackId, null, null);
                }
            }).start();
        }

        private boolean isInSharedDir(File file) throws IOException {
            // Canonical paths resolve ".." and symbolic links, and the trailing separator stops a
            // sibling such as files/shared_old/x from matching the prefix.
            String base = new File(getFilesDir(), "shared").getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }

        private void evalJS(String callbackId, String base64, String mimeType) {
            String js;
            if (base64 != null) {
                // Callbacks are looked up by callbackId. Base64 output has no quotes, and NO_WRAP
                // leaves no newlines, so it fits inside the single-quoted literal.
                js = "if(window.__sharedFileCallbacks&&window.__sharedFileCallbacks['" + callbackId + "'])" +
                     "window.__sharedFileCallbacks['" + callbackId + "']('" + base64 + "','" + mimeType + "')";
            } else {
                js = "if(window.__sharedFileCallbacks&&window.__sharedFileCallbacks['" + callbackId + "'])" +
                     "window.__sharedFileCallbacks['" + callbackId + "'](null)";
            }
            // Posted because evalJS is called from the reader thread.
            mainHandler.post(() -> {
                WebView wv = getBridge().getWebView();
                if (wv != null) wv.evaluateJavascript(js, null);
            });
        }

        private String getMimeType(String path) {
            // With no dot, lastIndexOf gives -1 and the whole path becomes the "extension", which
            // falls to the default. "/a/photo.JPG" lowercases to "jpg" and maps to image/jpeg.
            String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
            switch (ext) {
                case "jpg": case "jpeg": return "image/jpeg";
                case "png": return "image/png";
                case "gif": return "image/gif";
                case "webp": return "image/webp";
                case "pdf": return "application/pdf";
                case "mp4": return "video/mp4";
                default: return "application/octet-stream";
            }
        }
    }
}
