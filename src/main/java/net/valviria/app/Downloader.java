package net.valviria.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background download queue for the audio files. Native resumable HTTP, one worker at a time.
 * Progress, completion, errors and cancellation are reported as "download" native events.
 *
 * start() may be called again with the SAME id while it is still active - it then only un-cancels it;
 * a run that was stopping on a cancel re-queues itself when it finds the cancel withdrawn.
 */
final class Downloader {

    /** Thrown to abort a download once its id has been cancelled. */
    private static final class CancelledException extends IOException {}

    /** HTTP failure carrying the actual status code: run() retries server errors (5xx) but gives up
     *  on the item for 4xx, since a wrong URL never heals. */
    private static final class HttpStatusException extends IOException {
        final int code;
        HttpStatusException(int code) { super("HTTP " + code); this.code = code; }
    }

    /** Partial files smaller than this are deleted instead of resumed. */
    private static final long RESUME_MIN = 1024L * 1024L;
    private static final int TIMEOUT_MS = 20_000;
    private static final long EMIT_INTERVAL_MS = 250;
    private static final String TAG = "DQDownload";

    /** Single worker: downloads run one queue at a time. */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dq-download");
        // Slightly below normal so downloads yield to the UI thread.
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    /** Ids to cancel (checked at dequeue, before each item, while waiting for a network and between
     *  chunks). */
    private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    /** Ids queued or running - gates re-entrancy and lets start() tell a resume from a fresh start. */
    private static final Set<String> active = ConcurrentHashMap.newKeySet();
    /** The id the worker is executing right now, set and cleared under LOCK; cancel() reports any
     *  other active id as cancelled at once. */
    private static volatile String running;
    /** Guards the active/cancelled bookkeeping shared by start(), cancel() and the worker. */
    private static final Object LOCK = new Object();

    private Downloader() {}

    private static final class Item {
        final String url;
        final String file;
        Item(String url, String file) { this.url = url; this.file = file; }
    }

    /** Queues the download described by {@code json} ({@code id} plus {@code items} of {@code url} /
     *  {@code file}). A call with an id that is still active un-cancels it instead of queueing it
     *  again. */
    static void start(Context ctx, String json) throws Exception {
        JSONObject o = new JSONObject(json);
        String id = o.getString("id");
        JSONArray arr = o.optJSONArray("items");
        List<Item> items = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject it = arr.optJSONObject(i);
                if (it != null) items.add(new Item(Util.str(it, "url"), Util.str(it, "file")));
            }
        }
        Context appCtx = ctx.getApplicationContext();
        synchronized (LOCK) {
            // add() returns false when the id is already queued or running.
            if (!active.add(id)) {
                // Already queued or running: withdraw a pending cancel and let that run carry on
                // (a run stopping on the cancel re-queues itself once it sees it withdrawn).
                if (cancelled.remove(id)) {
                    Log.i(TAG, "download " + id + " restarted");
                } else {
                    Log.i(TAG, "download " + id + " already queued");
                }
                return;
            }
            // drop a stale cancel mark for this id
            cancelled.remove(id);
        }
        // The single worker runs queues one after another in submission order.
        EXEC.execute(() -> run(appCtx, id, items));
    }

    /** Marks an active id cancelled. A queued id the worker isn't running yet is reported cancelled
     *  at once; the running one stops at its next cancel check. */
    static void cancel(String id) {
        if (id == null) return;
        boolean queued;
        synchronized (LOCK) {
            if (!active.contains(id)) return;
            cancelled.add(id);
            queued = !id.equals(running);
        }
        // The running id reports its cancel itself when it stops; a queued one would stay silent
        // until the worker reaches it.
        if (queued) emit(id, 0, 0, "cancelled", null);
    }

    private static void emit(String id, int done, int total, String state, String error) {
        emit(id, done, total, state, error, 0);
    }

    private static void emit(String id, int done, int total, String state, String error, double part) {
        NativeEvents.emit(Util.obj(
            "type", "download",
            "id", id,
            "done", done,
            "total", total,
            "state", state,
            "error", error,
            // fraction of the current file, rounded to 3 decimals; 0 (none) is sent as null
            "part", part > 0 ? Math.round(part * 1000) / 1000.0 : null));
    }

    /** True while a network is active (or when no ConnectivityManager is available to ask). */
    private static boolean networkUsable(Context ctx) {
        ConnectivityManager manager = ctx.getSystemService(ConnectivityManager.class);
        return manager == null || manager.getActiveNetwork() != null;
    }

    /** How long awaitNetwork() waits for a network while the app is visible before failing. */
    private static final long NO_NETWORK_VISIBLE_WAIT_MS = 6000;

    /** Network re-check interval while waiting for a network. */
    private static final long POLL_VISIBLE_MS = 500;

    /** Fetch attempts per item before giving up on it. */
    private static final int MAX_ATTEMPTS = 2;
    /** Pause between fetch attempts of one item. */
    private static final long RETRY_DELAY_MS = 1500;

    /** Worker body for one queue. Items whose file already exists count as done; every other item
     *  gets up to {@link #MAX_ATTEMPTS} fetches (waiting for a network costs no attempt). An HTTP
     *  status below 500 marks the queue as errored but moves on to the next item; any other failure
     *  ends the queue. A run stopped by a cancel that start() has withdrawn meanwhile re-queues
     *  itself. */
    private static void run(Context ctx, String id, List<Item> items) {
        File filesDir = ctx.getFilesDir();
        synchronized (LOCK) {
            // cancelled while still queued: drop it (cancel() already reported it)
            if (cancelled.remove(id)) { active.remove(id); return; }
            running = id;
        }
        int total = items.size();
        int done = 0;
        // An array so the progress lambda can update the shared timestamp.
        long[] lastEmit = {SystemClock.uptimeMillis()};
        String error = null;
        boolean cancelledByUser = false;
        emit(id, done, total, "running", null);
        try {
            for (Item item : items) {
                if (cancelled.contains(id)) throw new CancelledException();
                File dest = Util.resolve(filesDir, item.file);
                // A bad item is skipped but marks the queue errored; only the last bad item's name
                // is reported.
                if (dest == null || item.file == null || item.file.isEmpty() || item.url == null) {
                    error = "Bad item: " + item.file;
                    continue;
                }
                // a kept file means this item finished in a prior run
                if (dest.isFile() && dest.length() > 0) {
                    done++;
                } else {
                    // Final copy for the lambda; progress inside a file reports the count from
                    // before it.
                    int doneBefore = done;
                    // throttled progress of the file being fetched
                    Progress itemProgress = frac -> {
                        long now = SystemClock.uptimeMillis();
                        if (now - lastEmit[0] < EMIT_INTERVAL_MS) return;
                        lastEmit[0] = now;
                        emit(id, doneBefore, total, "running", null, frac);
                    };
                    int attempts = 0;
                    IOException lastError;
                    while (true) {
                        // Outside the try on purpose: a visible-app network timeout escapes to the
                        // outer catch and ends the whole queue, and a cancel here reaches the
                        // CancelledException handler.
                        awaitNetwork(ctx, id);
                        try {
                            fetch(id, item.url, dest, itemProgress);
                            lastError = null;
                            break;
                        } catch (CancelledException ce) {
                            throw ce;
                        } catch (HttpStatusException hs) {
                            lastError = hs;
                            // 4xx = wrong URL, never heals; anything else may clear up on a retry
                            if ((hs.code < 400 || hs.code >= 500) && ++attempts < MAX_ATTEMPTS) {
                                SystemClock.sleep(RETRY_DELAY_MS);
                                continue;
                            }
                            break;
                        } catch (IOException ie) {
                            lastError = ie;
                            // no network: wait for it without spending an attempt
                            if (!networkUsable(ctx)) continue;
                            if (++attempts >= MAX_ATTEMPTS) break;
                            SystemClock.sleep(RETRY_DELAY_MS);
                        }
                    }
                    if (lastError == null) {
                        done++;
                    } else if (lastError instanceof HttpStatusException
                            && ((HttpStatusException) lastError).code < 500) {
                        error = lastError.getMessage() + " for " + item.file;
                        Log.w(TAG, error);
                    } else {
                        Log.w(TAG, "download " + id + " failed at " + item.file, lastError);
                        emit(id, done, total, "error", String.valueOf(lastError.getMessage()));
                        return;
                    }
                }
                long now = SystemClock.uptimeMillis();
                // Throttled like file progress; the final state below is always sent.
                if (now - lastEmit[0] >= EMIT_INTERVAL_MS) { lastEmit[0] = now; emit(id, done, total, "running", null); }
            }
            emit(id, done, total, error == null ? "done" : "error", error);
        } catch (CancelledException ce) {
            cancelledByUser = true;
        } catch (Throwable t) {
            // never let the queue wedge silently
            Log.e(TAG, "download " + id + " crashed", t);
            emit(id, done, total, "error", String.valueOf(t.getMessage()));
        } finally {
            // A cancelled run stays in active and running until the check below, so a start()
            // arriving while it stops finds the id active and only withdraws the cancel.
            if (!cancelledByUser) {
                synchronized (LOCK) {
                    running = null;
                    active.remove(id);
                    cancelled.remove(id);
                }
            }
        }
        if (!cancelledByUser) return;
        boolean stillCancelled;
        synchronized (LOCK) {
            running = null;
            stillCancelled = cancelled.contains(id);
            if (stillCancelled) {
                active.remove(id);
                cancelled.remove(id);
            }
        }
        if (stillCancelled) {
            emit(id, done, total, "cancelled", null);
        } else {
            // start() withdrew the cancel while this run was stopping: run the queue again
            EXEC.execute(() -> run(ctx, id, items));
        }
    }

    /** Blocks while no network is active. While the app is visible it gives up after
     *  {@link #NO_NETWORK_VISIBLE_WAIT_MS}; in the background it keeps waiting. A cancel of
     *  {@code id} ends the wait with a {@link CancelledException}. */
    private static void awaitNetwork(Context ctx, String id) throws IOException {
        if (networkUsable(ctx)) return;
        Log.i(TAG, "download " + id + ": no usable network (visible=" + MainActivity.visible + "), waiting");
        long waited = 0;
        while (!networkUsable(ctx)) {
            if (cancelled.contains(id)) throw new CancelledException();
            if (MainActivity.visible) {
                // Counts poll intervals, not wall time: the 13th poll reaches 6500 > 6000 and
                // throws, after 12 sleeps of 500 ms.
                waited += POLL_VISIBLE_MS;
                if (waited > NO_NETWORK_VISIBLE_WAIT_MS) throw new IOException("No internet connection");
            } else {
                // In the background the count restarts, so coming back to the foreground gives the
                // full wait again.
                waited = 0;
            }
            SystemClock.sleep(POLL_VISIBLE_MS);
        }
        Log.i(TAG, "download " + id + ": network available again");
    }

    /** Per-file progress: the fraction of the file written so far. */
    interface Progress { void on(double fraction); }

    /** Fetch {@code url} into {@code dest} with resume (Range), writing {@code dest}.part, verifying
     *  the advertised length, then renaming. Redirects are followed manually (at most 6 requests). */
    static void fetch(String id, String url, File dest, Progress onProgress) throws IOException {
        File parent = dest.getParentFile();
        // mkdirs() also returns false when the directory appeared meanwhile, so isDirectory() is
        // asked again.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Cannot create " + parent);
        }
        File part = new File(dest.getPath() + ".part");
        long existing = part.isFile() ? part.length() : 0;
        // a partial too small to be worth resuming starts over
        if (existing > 0 && existing < RESUME_MIN) { part.delete(); existing = 0; }
        HttpURLConnection conn = null;
        // set once the body is being read: only from then on a large enough partial is kept
        boolean keepPart = false;
        boolean ok = false;
        try {
            URL cur = new URL(url);
            int hops = 0;
            int status = -1;
            // At most 6 requests; if the 6th still redirects, conn is null and the fetch fails.
            while (hops++ < 6) {
                HttpURLConnection c = (HttpURLConnection) cur.openConnection();
                conn = c;
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                c.setInstanceFollowRedirects(false);
                c.setRequestProperty("User-Agent", Util.USER_AGENT);
                // offer no compression, so content-length is the real disk size
                c.setRequestProperty("Accept-Encoding", "identity");
                if (existing > 0) c.setRequestProperty("Range", "bytes=" + existing + "-");
                status = c.getResponseCode();
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    String loc = c.getHeaderField("Location");
                    c.disconnect();
                    conn = null;
                    if (loc == null) throw new IOException("Redirect without Location");
                    // resolve a relative Location against the current url
                    cur = new URL(cur, loc);
                    continue;
                }
                break;
            }
            if (conn == null) throw new IOException("Too many redirects");

            // Drop the partial so the next attempt asks for the whole file.
            if (status == 416 && existing > 0) { // the server rejects the resume offset
                part.delete();
                throw new IOException("Range not satisfiable");
            }
            // A 206 counts as a resume only when Content-Range starts at our offset; any other 206
            // would append mismatched bytes, so it becomes an HttpStatusException(206) instead.
            boolean resumed = status == 206 && existing > 0 && conn.getHeaderField("Content-Range") != null
                && conn.getHeaderField("Content-Range").startsWith("bytes " + existing + "-");
            if (status != 200 && !resumed) throw new HttpStatusException(status);

            String ct = conn.getContentType();
            // An HTML reply is taken to be a sign-in page, not the file, and is not written.
            if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("text/html")) {
                throw new IOException("A web page came back instead of audio (Wi-Fi sign-in?)");
            }

            // From here written counts bytes on disk, starting at the kept offset.
            long written = resumed ? existing : 0;
            long total = conn.getContentLengthLong();
            // Content-Length of a resumed reply covers only the remainder, so the kept bytes are
            // added back: a 2 MiB partial plus a 3 MiB remainder gives total 5 MiB, and progress
            // starts at 0.4.
            if (total > 0) total += written;

            byte[] buf = new byte[65536];
            keepPart = true;
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(part, resumed)) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (cancelled.contains(id)) {
                        // a cancelled download does not keep its partial
                        keepPart = false;
                        throw new CancelledException();
                    }
                    out.write(buf, 0, n);
                    written += n;
                    if (total > 0 && onProgress != null) onProgress.on((double) written / total);
                }
            }
            // Only checked when the server sent a length; a short file stays as a partial for a
            // resume.
            if (total > 0 && part.length() != total) {
                // larger than advertised is corrupt: drop it rather than resume from it
                if (part.length() > total) part.delete();
                throw new IOException("Truncated download (" + part.length() + "/" + total + ")");
            }
            // renameTo can fail when dest already exists; remove it and try once more.
            if (!part.renameTo(dest)) {
                dest.delete();
                if (!part.renameTo(dest)) throw new IOException("Rename failed for " + dest);
            }
            ok = true;
        } finally {
            if (conn != null) conn.disconnect();
            // A failed fetch keeps its partial only when the body was being read, no cancel hit,
            // and at least RESUME_MIN bytes are on disk; anything else is deleted.
            if (!ok && (!keepPart || !part.isFile() || part.length() < RESUME_MIN)) part.delete();
        }
    }
}
