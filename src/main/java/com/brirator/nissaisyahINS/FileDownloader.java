package com.brirator.nissaisyahINS;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the IntentService worker thread. The
 * body goes to a temporary file beside TO_PATH, which is renamed to TO_PATH once complete. Each
 * step is reported through a local broadcast that carries the request's extras. A CANCEL request
 * stops the download of its URI, whether it is running or still waiting.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.brirator.nissaisyahINS.FileDownloader.action.CANCEL";
    public static final String BROADCAST_PREFIX = "com.brirator.nissaisyahINS.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.brirator.nissaisyahINS.extra.";
    // At most one progress broadcast in this time
    private static final long PROGRESS_INTERVAL_MILLIS = 500;
    /**
     * URIs whose download is cancelled. CANCEL marks its URI on the main thread; once the worker
     * reaches the CANCEL request, the downloads queued before it have seen the mark, so it is
     * cleared.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Marked on the main thread before the request waits in the queue, so a download
            // already running sees the mark at its next read.
            cancelled.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Any download of this URI queued before the CANCEL has been handled by now, so
                // the mark can go.
                cancelled.remove(fromUri);
            } else if (cancelled.contains(fromUri)) {
                // A queued download cancelled before it started is reported as CANCELLED without
                // connecting.
                broadcast(intent, "CANCELLED");
            } else {
                download(intent, fromUri);
            }
        }
    }

    private void download(Intent request, String fromUri) {
        String toPath = request.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        broadcast(request, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 is an error; 304 / 100 gives 3, for example.
            if (code / 100 != 2) {
                error(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The media type without parameters such as charset
            String type = connection.getContentType();
            // "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing type becomes "", which the
            // unacceptable list can also match.
            type = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && unacceptable.contains(type)) {
                error(request, "Unacceptable type " + type + " from " + fromUri);
                return;
            }
            // An unknown length (-1) is reported as a total of 0.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long bytes = 0;
            long progressTime = 0;
            boolean stop;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                // The mark is checked before every read, so a cancel takes effect within one
                // 8192-byte buffer. stop records whether the loop ended by cancel or by end of
                // stream.
                for (int n; !(stop = cancelled.contains(fromUri)) && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = SystemClock.elapsedRealtime();
                    // progressTime 0 makes the first chunk always broadcast.
                    if ((progressTime == 0) || (now - progressTime >= PROGRESS_INTERVAL_MILLIS)) {
                        progressTime = now;
                        Intent progress = result(request, "PROGRESS");
                        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            // Checked after both streams are closed, so the partial temporary file can be deleted.
            if (stop) {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
                broadcast(request, "CANCELLED");
            } else if (temp.renameTo(new File(toPath))) {
                broadcast(request, "DOWNLOADED");
            } else {
                // Thrown so that the catch deletes the temporary file and reports ERROR.
                throw new IOException("Unable to move " + temp + " to " + toPath);
            }
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            error(request, e.toString());
        } finally {
            // Runs on every path, including the early error returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // A broadcast of this service's with the request's extras
    private Intent result(Intent request, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String name) {
        broadcastManager.sendBroadcast(result(request, name));
    }

    private void error(Intent request, String message) {
        Intent intent = result(request, "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }
}
