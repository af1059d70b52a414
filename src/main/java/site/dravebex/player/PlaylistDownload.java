/*
 * download(String, File) applies the fixed limits, and the package-private overload takes the
 * clock and opener as parameters. One run opens the connection, schedules a deadline task on the
 * shared timer, copies the body in 16 KB reads with a check before and after each read, verifies
 * the byte count, then syncs and renames. The timer task and the reading thread share only the
 * expired flag, under guard. On any error the task is cancelled, the partial file deleted and the
 * connection closed in the background, and the error is rethrown.
 */
package site.dravebex.player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Downloads a playlist into a temporary file beside the target and renames it over the target only
 * after the whole body has arrived. Each read is limited by an idle timeout, and the whole run is
 * limited by one overall deadline.
 */
public final class PlaylistDownload {
    /**
     * Time source in milliseconds; only differences from the deadline are used, so its starting
     * point does not matter.
     */
    interface Clock {
        long now();
    }

    /**
     * Supplies the connection for a URL; the default simply calls openConnection.
     */
    interface Opener {
        URLConnection open(URL url) throws IOException;
    }

    /**
     * At most 60 s for one connect or read, and 180 s for the whole download.
     */
    private static final int IDLE_MS = 60000;
    private static final long TOTAL_MS = 180000L;
    /**
     * A daemon timer shared by every download, so it never keeps the process alive; each run adds
     * one task and removes it when it ends.
     */
    private static final Timer DEADLINES = new Timer("dravebex-playlist-deadline", true);
    private static final Clock CLOCK = new Clock() {
        public long now() {
            // nanoTime never goes backwards, so changing the wall clock cannot move the deadline.
            return System.nanoTime() / 1000000L;
        }
    };
    private static final Opener OPEN = new Opener() {
        public URLConnection open(URL url) throws IOException {
            return url.openConnection();
        }
    };

    private PlaylistDownload() {
    }

    public static void download(String value, File target) throws IOException {
        // new URL throws MalformedURLException, which is an IOException, for a bad string.
        download(new URL(value), target, IDLE_MS, TOTAL_MS, CLOCK, OPEN);
    }

    static void download(URL url, File target, int idleMs, long totalMs, Clock clock, Opener opener)
            throws IOException {
        // Zero or negative budgets are refused before any connection is made.
        if (idleMs <= 0 || totalMs <= 0L) {
            throw new IOException("Invalid download budget");
        }
        // The temporary file is created in the target's own directory so the final renameTo never
        // has to cross directories.
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent == null || !parent.isDirectory()) {
            throw new IOException("Playlist storage unavailable");
        }
        // The deadline is fixed before the connection opens, so connecting counts against the
        // total budget.
        final long deadline = clock.now() + totalMs;
        // If opening throws, nothing has been scheduled or created yet, so no cleanup is needed.
        URLConnection connection = opener.open(url);
        // A one-element array lets the timer task set the flag. It is only read or written while
        // holding guard.
        final boolean[] expired = new boolean[] { false };
        final Object guard = new Object();
        // Marks the download as expired and disconnects on a separate thread so the timer is not blocked.
        TimerTask closeAtDeadline = new TimerTask() {
            public void run() {
                synchronized (guard) {
                    expired[0] = true;
                }
                // Only an HttpURLConnection can be disconnected here. Other connections stop
                // through the read timeout and the checks.
                if (connection instanceof HttpURLConnection) {
                    Thread disconnect = new Thread(new Runnable() {
                        public void run() {
                            ((HttpURLConnection) connection).disconnect();
                        }
                    }, "dravebex-playlist-close");
                    disconnect.setDaemon(true);
                    disconnect.start();
                }
            }
        };
        InputStream input = null;
        FileOutputStream output = null;
        File temporary = null;
        try {
            // Each timeout is the smaller of the idle limit and the time left. For example, with
            // idle 60000 and 15000 ms left, the timeout is 15000.
            connection.setConnectTimeout(timeout(clock, deadline, idleMs));
            connection.setReadTimeout(timeout(clock, deadline, idleMs));
            // Timer.schedule rejects a negative delay, so the delay is never less than 1 ms.
            DEADLINES.schedule(closeAtDeadline, Math.max(1L, deadline - clock.now()));
            check(clock, deadline, expired, guard);
            input = connection.getInputStream();
            // Created only after the input stream exists, so a connection that fails leaves no
            // file behind.
            temporary = File.createTempFile("dravebex-playlist-", ".partial", parent);
            output = new FileOutputStream(temporary);
            byte[] buffer = new byte[16384];
            long copied = 0L;
            while (true) {
                check(clock, deadline, expired, guard);
                // The read timeout is refreshed before each read so a single read cannot run past
                // the overall deadline.
                connection.setReadTimeout(timeout(clock, deadline, idleMs));
                int read = input.read(buffer);
                // After the timer disconnects, a read may end as if the stream had finished. This
                // check turns that into an error instead of a short file.
                check(clock, deadline, expired, guard);
                if (read == -1) {
                    break;
                }
                // A zero-byte read adds nothing; the loop checks the limits again and reads once
                // more.
                if (read == 0) {
                    continue;
                }
                output.write(buffer, 0, read);
                copied += read;
            }
            // An empty body is an error, so it never replaces an existing playlist.
            if (copied == 0L) {
                throw new IOException("Empty playlist response");
            }
            // getContentLength is -1 when the length is unknown, so the size comparison runs only
            // when a length was declared.
            int declared = connection.getContentLength();
            // For example, a declared length of 5000 with 4096 bytes copied fails; with no
            // declared length, any non-empty body is accepted.
            if (declared >= 0 && copied != declared) {
                throw new IOException("Incomplete playlist response");
            }
            // The data is synced to disk before the rename makes the file visible as the target.
            output.getFD().sync();
            output.close();
            // Set to null so the catch does not close the stream a second time.
            output = null;
            // An expired download must never replace the target, even when every byte has arrived.
            check(clock, deadline, expired, guard);
            if (!temporary.renameTo(target)) {
                throw new IOException("Playlist publication failed");
            }
            // purge drops the cancelled task from the shared timer's queue.
            closeAtDeadline.cancel();
            DEADLINES.purge();
            // On success too, the connection is released in the background, so the caller does not
            // wait for it.
            closeAsync(connection, input);
        } catch (Throwable e) {
            // Throwable is caught so that runtime errors also stop the timer task and delete the
            // partial file; the same object is then rethrown.
            closeAtDeadline.cancel();
            DEADLINES.purge();
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
            if (temporary != null) {
                temporary.delete();
            }
            closeAsync(connection, input);
            throw e;
        }
    }

    /**
     * disconnect and close may block, so they run on a daemon thread and the caller does not wait
     * for them.
     */
    private static void closeAsync(final URLConnection connection, final InputStream input) {
        Thread cleanup = new Thread(new Runnable() {
            public void run() {
                // A RuntimeException from disconnect is ignored, and finally still closes the
                // stream.
                try {
                    if (connection instanceof HttpURLConnection) {
                        ((HttpURLConnection) connection).disconnect();
                    }
                } catch (RuntimeException ignored) {
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }, "dravebex-playlist-cleanup");
        cleanup.setDaemon(true);
        cleanup.start();
    }

    private static int timeout(Clock clock, long deadline, int idleMs) throws IOException {
        long remaining = deadline - clock.now();
        // For example, a deadline of 180000 with the clock at 180000 leaves 0 ms, which throws
        // instead of returning a timeout.
        if (remaining <= 0L) {
            throw new IOException("Playlist download timed out");
        }
        // The result is always between 1 and idleMs. This matters because a read timeout of 0
        // means no timeout at all.
        return (int) Math.max(1L, Math.min(idleMs, remaining));
    }

    private static void check(Clock clock, long deadline, boolean[] expired, Object guard)
            throws IOException {
        synchronized (guard) {
            // An interrupt of the calling thread also ends the download; the flag is read, not
            // cleared.
            if (expired[0] || clock.now() >= deadline || Thread.currentThread().isInterrupted()) {
                throw new IOException("Playlist download ended");
            }
        }
    }
}
