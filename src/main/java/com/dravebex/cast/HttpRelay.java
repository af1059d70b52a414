/*
 * Serves remote http/https media to devices on the local network through a small HTTP server bound
 * to a loopback or site-local IPv4 address, under a random hex path prefix. add() maps each source
 * URL and content type to a short id and returns a relay URL. A daemon listener thread hands each
 * accepted connection to a bounded pool, where serve() resolves the id, opens the upstream through
 * open() (which follows redirects), and either streams the bytes through or rewrites an HLS
 * playlist so every reference points back at the relay. The entries and ids maps, the socket and
 * connection sets, and the closed flag are shared by all threads, and close() tears them down in a
 * fixed order.
 */
package com.dravebex.cast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HttpRelay implements Closeable {
    /**
     * Caps playlist bodies that readBounded buffers in memory before rewriting; streamed segment
     * bodies are not bound by it.
     */
    private static final int MANIFEST_LIMIT = 2 * 1024 * 1024;
    /**
     * Captures the quoted value of a URI="..." attribute on a tag line; the value may not contain
     * a quote character.
     */
    private static final Pattern URI_ATTRIBUTE =
        Pattern.compile("URI=\"([^\"]+)\"");

    /**
     * Maps a relay id (hex sequence plus extension) to its source; serve reads it without locking,
     * while every write happens under the ids lock.
     */
    private final ConcurrentMap<String, Entry> entries = new ConcurrentHashMap<>();
    /**
     * Reverse map from source key (URL, newline, content type) to id, so adding the same pair
     * again returns the same relay URL.
     */
    private final ConcurrentMap<String, String> ids = new ConcurrentHashMap<>();
    /**
     * Open client sockets, kept so close() can close them and unblock workers stuck reading or
     * writing.
     */
    private final Set<Socket> sockets = Collections.newSetFromMap(
        new ConcurrentHashMap<Socket, Boolean>());
    /**
     * Live upstream connections; open() adds to this set under the lifecycle lock, so close()
     * cannot miss a connection registered while it runs.
     */
    private final Set<HttpURLConnection> upstreams =
        Collections.newSetFromMap(new ConcurrentHashMap<HttpURLConnection, Boolean>());
    private final Object lifecycle = new Object();
    /**
     * Caller-supplied headers sent on every upstream request, minus the ones the relay sets per
     * request.
     */
    private final Map<String, String> headers;
    private final ServerSocket server;
    private final String prefix;
    private final ThreadPoolExecutor workers;
    /**
     * Next id number, read and written only under the ids lock; the entry created from value 0 is
     * marked root.
     */
    private long sequence;
    private volatile boolean closed;

    public HttpRelay(String address, Map<String, String> candidateHeaders)
            throws IOException {
        InetAddress bind = InetAddress.getByName(address);
        if (!(bind instanceof Inet4Address) ||
                !(bind.isSiteLocalAddress() || bind.isLoopbackAddress())) {
            throw new IOException("A local IPv4 network is required");
        }
        headers = new LinkedHashMap<>();
        if (candidateHeaders != null) {
            for (Map.Entry<String, String> header :
                    candidateHeaders.entrySet()) {
                String name = header.getKey();
                String headerValue = header.getValue();
                // Names must be 1 to 80 letters, digits or hyphens, and values may not hold CR or
                // LF, so a header cannot add extra header lines to the upstream request.
                if (name == null || headerValue == null ||
                        !name.matches("[A-Za-z0-9-]{1,80}") ||
                        headerValue.indexOf('\r') >= 0 ||
                        headerValue.indexOf('\n') >= 0) {
                    throw new IOException("Invalid request header");
                }
                String key = name.toLowerCase(Locale.US);
                // The match uses the lowercased key, so "Range" and "RANGE" are both dropped
                // silently, but a stored header keeps its original case.
                if (!Arrays.asList(
                        "host", "connection", "content-length",
                        "transfer-encoding", "range", "accept-encoding")
                        .contains(key)) {
                    headers.put(name, headerValue);
                }
            }
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        // Port 0 lets the system pick a free port, read back below for the prefix, with a
        // connection backlog of 12.
        server.bind(new InetSocketAddress(bind, 0), 12);

        byte[] entropy = new byte[24];
        new SecureRandom().nextBytes(entropy);
        StringBuilder token = new StringBuilder();
        // Masking with 0xff gives 0..255, so each byte becomes exactly two hex digits, e.g. 0x0a
        // gives "0a", for 48 characters in all.
        for (byte value : entropy) {
            token.append(String.format(
                Locale.US, "%02x", value & 0xff));
        }
        prefix = "http://" + bind.getHostAddress() + ':' +
            server.getLocalPort() + "/" + token + "/";

        // No core threads, at most eight, with idle ones ending after 30 seconds; the
        // SynchronousQueue holds no tasks, so a ninth concurrent request is rejected and answered
        // 503 in acceptLoop.
        workers = new ThreadPoolExecutor(
            0, 8, 30, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),
            new ThreadFactory() {
                public Thread newThread(Runnable task) {
                    Thread thread = new Thread(
                        task, "DRAVEBEX-relay-request");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        Thread listener = new Thread(new Runnable() {
                public void run() {
                    acceptLoop();
                }
            }, "DRAVEBEX-relay-listen");
        listener.setDaemon(true);
        listener.start();
    }

    /**
     * Also called by rewrite for each playlist reference. Example: adding a.m3u8 first yields id
     * "0.m3u8" as the root, and a segment added next yields "1.ts".
     */
    public String add(String sourceUrl, String contentType) throws IOException {
        validateUrl(sourceUrl);
        // Checked again under the lock, because close() may run between this check and acquiring
        // the lock.
        if (closed) throw new IOException("Relay is closed");
        String sourceKey = sourceUrl + "\n" +
            (contentType == null ? "" : contentType);
        String existing;
        synchronized (ids) {
            if (closed) throw new IOException("Relay is closed");
            existing = ids.get(sourceKey);
            if (existing != null) {
                Entry current = entries.get(existing);
                // Refreshing lastUsed on reuse keeps an entry that is added often from being
                // evicted.
                if (current != null) current.lastUsed = System.nanoTime();
            }
            if (existing == null) {
                // At 8192 entries, non-root entries idle for more than 30 minutes are dropped. The
                // two-argument removes delete only the exact entry seen, and an ids mapping only
                // while it still points at that id.
                if (entries.size() >= 8192) {
                    long stale = System.nanoTime() - TimeUnit.MINUTES.toNanos(30);
                    for (Map.Entry<String, Entry> item :
                            entries.entrySet()) {
                        Entry old = item.getValue();
                        if (!old.root &&
                                old.lastUsed < stale &&
                                entries.remove(item.getKey(), old)) {
                            ids.remove(old.key, item.getKey());
                        }
                    }
                }
                // If nothing was stale, adding fails; inside rewrite this aborts the playlist
                // request, which serve answers with 502.
                if (entries.size() >= 8192) {
                    throw new IOException("Manifest exceeds relay limits");
                }
                String extension = hls(sourceUrl, contentType) ? ".m3u8" : extension(sourceUrl);
                // The counter is incremented before the Entry is built, so root is true only for
                // the entry created when sequence was 0; e.g. sequence 255 gives id "ff" plus the
                // extension.
                String id = Long.toHexString(sequence++) + extension;
                entries.put(id, new Entry(
                    sourceUrl, contentType, sourceKey, sequence == 1));
                ids.put(sourceKey, id);
                existing = id;
            }
        }
        return prefix + existing;
    }

    public int getPort() { return server.getLocalPort(); }
    public boolean isClosed() { return closed; }

    private void acceptLoop() {
        // server.close() in close() makes accept throw, and the closed check then ends the loop.
        while (!closed) {
            try {
                final Socket socket = server.accept();
                // A 15-second read timeout bounds how long a silent client can hold a worker while
                // its request is read.
                socket.setSoTimeout(15_000);
                sockets.add(socket);
                try {
                    workers.execute(new Runnable() {
                        public void run() { serve(socket); }
                    });
                } catch (RejectedExecutionException overloaded) {
                    error(socket, 503);
                    closeSocket(socket);
                }
            } catch (IOException ignored) {
                if (closed) return;
            }
        }
    }

    /**
     * Handles exactly one request per connection and always closes the socket in finally.
     */
    private void serve(Socket socket) {
        HttpURLConnection upstream = null;
        boolean headResponse = false;
        // Once response headers are being written, a failure can no longer be reported as 502.
        boolean responseStarted = false;
        try {
            BufferedInputStream input = new BufferedInputStream(
                socket.getInputStream());
            String requestLine = readLine(input, 4096);
            String[] parts = requestLine.split(" ");
            // Only request lines of three space-separated tokens with GET, HEAD or OPTIONS go on;
            // anything else gets 405 before any header is read.
            if (parts.length != 3 ||
                    (!parts[0].equals("GET") &&
                     !parts[0].equals("HEAD") &&
                     !parts[0].equals("OPTIONS"))) {
                error(socket, 405);
                return;
            }
            headResponse = parts[0].equals("HEAD");
            Map<String, String> requestHeaders =
                new HashMap<>();
            // Header sizes are summed without line terminators; passing 16384 throws, which the
            // catch answers with 502.
            int headerBytes = requestLine.length();
            while (true) {
                String line = readLine(input, 4096);
                headerBytes += line.length();
                if (headerBytes > 16_384) {
                    throw new IOException("Request exceeds limit");
                }
                if (line.isEmpty()) break;
                int colon = line.indexOf(':');
                // Lines with no colon, or with the colon first, are skipped; a repeated header
                // name keeps its last value, and names are lowercased for lookup.
                if (colon > 0) {
                    requestHeaders.put(
                        line.substring(0, colon).toLowerCase(
                            Locale.US),
                        line.substring(colon + 1).trim());
                }
            }

            URI base = URI.create(prefix);
            String basePath = base.getRawPath();
            String target = parts[1];
            // The path must be "/<token>/" followed by an exact entry id, with no query or
            // fragment; anything else is 404.
            if (!target.startsWith(basePath) ||
                    target.indexOf('?') >= 0 ||
                    target.indexOf('#') >= 0) {
                error(socket, 404);
                return;
            }
            Entry entry = entries.get(
                target.substring(basePath.length()));
            if (entry == null) {
                error(socket, 404);
                return;
            }
            entry.lastUsed = System.nanoTime();
            // OPTIONS gets 204 with the CORS headers from writeHeader and never contacts the
            // upstream.
            if (parts[0].equals("OPTIONS")) {
                writeHeader(socket.getOutputStream(), 204,
                    "text/plain", 0, null, null);
                return;
            }
            boolean manifest = hls(entry.url, entry.hint);
            // Range is never forwarded for playlists, since rewrite needs the full body. Otherwise
            // only a single bytes range passes, e.g. "bytes=0-1023" or "bytes=500-", while
            // "bytes=0-1,5-9" gets 416.
            String range = manifest ? null : requestHeaders.get("range");
            if (range != null && !range.matches("bytes=[0-9]*-[0-9]*")) {
                error(socket, 416);
                return;
            }
            upstream = open(
                entry.url, parts[0].equals("HEAD") ? "HEAD" : "GET", range, requestHeaders.get("if-range"));
            int code = upstream.getResponseCode();
            if (code != 200 && code != 206) {
                // Upstream 4xx and 5xx codes are passed through, and every other non-200/206 code
                // becomes 502, e.g. 404 stays 404 and 304 becomes 502.
                error(socket, code < 400 || code > 599 ? 502 : code);
                return;
            }
            String mime = cleanMime(upstream.getContentType(), entry.hint);
            // A playlist is also recognised by an upstream content type containing "mpegurl", even
            // when the URL and hint did not mark it.
            boolean isManifest = manifest ||
                mime.toLowerCase(Locale.US).contains("mpegurl");
            OutputStream output = new BufferedOutputStream(
                socket.getOutputStream(), 32 * 1024);
            if (headResponse) {
                responseStarted = true;
                // For playlists, length and range headers are left out because the rewritten
                // body's size is unknown without fetching it.
                writeHeader(output, code, mime,
                    isManifest ? -1 : contentLength(upstream),
                    isManifest ? null : upstream.getHeaderField("Content-Range"),
                    isManifest ? null : upstream.getHeaderField("Accept-Ranges"));
                output.flush();
                return;
            }
            InputStream source = upstream.getInputStream();
            if (isManifest) {
                // References resolve against upstream.getURL(), the URL that answered after any
                // redirects, so relative paths work for redirected playlists.
                byte[] bytes = rewrite(
                    upstream.getURL().toString(),
                    readBounded(source, MANIFEST_LIMIT)
                ).getBytes("UTF-8");
                responseStarted = true;
                // A rewritten playlist is always 200 with its exact length, whatever code the
                // upstream gave.
                writeHeader(output, 200,
                    "application/vnd.apple.mpegurl",
                    bytes.length, null, null);
                output.write(bytes);
            } else {
                responseStarted = true;
                writeHeader(output, code, mime,
                    contentLength(upstream),
                    upstream.getHeaderField("Content-Range"),
                    upstream.getHeaderField("Accept-Ranges"));
                byte[] buffer = new byte[32 * 1024];
                // Each chunk is flushed so the client gets data as it arrives; the loop ends at
                // upstream EOF or once close() sets closed.
                while (!closed) {
                    int read = source.read(buffer);
                    if (read < 0) break;
                    if (read > 0) {
                        output.write(buffer, 0, read);
                        output.flush();
                    }
                }
            }
            output.flush();
        } catch (Exception failure) {
            if (!responseStarted && !closed) {
                error(socket, 502);
            }
        } finally {
            // Each connection from open() is untracked and disconnected here, after success or
            // failure.
            if (upstream != null) {
                upstreams.remove(upstream);
                upstream.disconnect();
            }
            closeSocket(socket);
        }
    }

    /**
     * Makes at most six requests (redirect counter 0 to 5), checking the scheme and host of every
     * hop, and returns a connection whose non-redirect response has already arrived. The caller
     * then owns it and must remove it from upstreams and disconnect it.
     */
    private HttpURLConnection open(
            String target, String method, String range,
            String ifRange)
            throws IOException {
        String current = target;
        for (int redirects = 0; redirects <= 5; redirects++) {
            if (closed) throw new IOException("Relay is closed");
            validateUrl(current);
            HttpURLConnection connection = (HttpURLConnection)
                new URL(current).openConnection();
            // Registering under the same lock that close() holds means close either sees this
            // connection or this code sees closed.
            synchronized (lifecycle) {
                if (closed) {
                    connection.disconnect();
                    throw new IOException("Relay is closed");
                }
                upstreams.add(connection);
            }
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(15_000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header :
                    headers.entrySet()) {
                connection.setRequestProperty(
                    header.getKey(), header.getValue());
            }
            // Set after the caller headers, which never include accept-encoding, so the body bytes
            // match the forwarded Content-Length.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (range != null) {
                connection.setRequestProperty("Range", range);
            }
            if (ifRange != null && ifRange.length() < 256) {
                connection.setRequestProperty("If-Range", ifRange);
            }
            try {
                if (closed) throw new IOException("Relay is closed");
                int code = connection.getResponseCode();
                if (closed) throw new IOException("Relay is closed");
                String encoding = connection.getHeaderField(
                    "Content-Encoding");
                // Any encoding other than identity is rejected, since the relay forwards bytes
                // unchanged.
                if (encoding != null && !encoding.isEmpty() &&
                        !"identity".equalsIgnoreCase(encoding)) {
                    throw new IOException("Unsupported source encoding");
                }
                if (code != 301 && code != 302 && code != 303 &&
                        code != 307 && code != 308) {
                    return connection;
                }
                String location = connection.getHeaderField("Location");
                if (location == null) {
                    throw new IOException("Redirect without a location");
                }
                current = new URL(new URL(current), location).toString();
                upstreams.remove(connection);
                connection.disconnect();
            } catch (IOException ex) {
                upstreams.remove(connection);
                connection.disconnect();
                throw ex;
            }
        }
        throw new IOException("Redirect limit reached");
    }

    String rewrite(String sourceUrl, byte[] bytes)
            throws IOException {
        String content = new String(bytes, "UTF-8");
        if (!content.trim().startsWith("#EXTM3U")) {
            throw new IOException("Invalid HLS manifest");
        }
        StringBuilder output = new StringBuilder();
        // The -1 limit keeps trailing empty strings, so trailing blank lines survive the split.
        for (String line : content.split("\\r?\\n", -1)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                output.append('\n');
                continue;
            }
            if (!trimmed.startsWith("#")) {
                output.append(add(new URL(new URL(sourceUrl), trimmed).toString(), null));
            } else {
                Matcher matcher = URI_ATTRIBUTE.matcher(line);
                StringBuffer replaced = new StringBuffer();
                while (matcher.find()) {
                    String reference = matcher.group(1);
                    // Skipped data: and skd: values stay in place, because the next
                    // appendReplacement or appendTail copies that unmatched text unchanged.
                    if (reference.startsWith("data:") ||
                            reference.startsWith("skd:")) {
                        continue;
                    }
                    matcher.appendReplacement(
                        replaced,
                        Matcher.quoteReplacement(
                            "URI=\"" + add(new URL(new URL(sourceUrl), reference).toString(), null) + "\""));
                }
                matcher.appendTail(replaced);
                output.append(replaced);
            }
            output.append('\n');
        }
        return output.toString();
    }

    private static void validateUrl(String source) throws IOException {
        try {
            URI uri = new URI(source);
            if ((!"http".equalsIgnoreCase(uri.getScheme()) &&
                    !"https".equalsIgnoreCase(uri.getScheme())) ||
                    uri.getHost() == null) {
                throw new IOException("Unsupported media address");
            }
        } catch (URISyntaxException invalid) {
            throw new IOException("Invalid media address");
        }
    }

    /**
     * Uses the last dot in the path only, not the query: "/v/clip.MP4?x" gives ".mp4",
     * "/v/playlist" gives ".bin", and "/a.b/c" gives ".bin" because ".b/c" fails the pattern.
     */
    private static String extension(String source) {
        String path = URI.create(source).getPath();
        int dot = path.lastIndexOf('.');
        String value = dot < 0 ? "" :
            path.substring(dot).toLowerCase(Locale.US);
        return value.matches("\\.[a-z0-9]{1,5}") ? value : ".bin";
    }

    /**
     * True when the hint contains "mpegurl" in any case or the path extension is .m3u8.
     */
    public static boolean hls(String url, String hint) {
        return (hint != null && hint.toLowerCase(
                Locale.US).contains("mpegurl")) ||
            extension(url).equals(".m3u8");
    }

    /**
     * Prefers the upstream type, then the hint, then application/octet-stream; a value holding CR
     * or LF is replaced so it cannot break the header block.
     */
    private static String cleanMime(
            String sourceType, String fallback) {
        String value = sourceType == null ? (fallback == null ?
            "application/octet-stream" : fallback) : sourceType;
        return value.indexOf('\r') < 0 && value.indexOf('\n') < 0 ? value : "application/octet-stream";
    }

    /**
     * Returns -1 when the header is missing or not a number, and writeHeader then omits
     * Content-Length.
     */
    private static long contentLength(HttpURLConnection connection) {
        try {
            return Long.parseLong(connection.getHeaderField("Content-Length"));
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Reads to EOF and fails before passing the limit, so a body of exactly the limit passes and
     * one more byte throws.
     */
    private static byte[] readBounded(InputStream input, int limit)
            throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) {
            int read = input.read(buffer);
            if (read < 0) break;
            if (output.size() + read > limit) {
                throw new IOException("Manifest exceeds limit");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Drops every CR and stops at LF; a line of exactly limit bytes passes, and EOF before LF
     * throws EOFException, so a request cut short before its blank line fails.
     */
    private static String readLine(InputStream input, int limit)
            throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int value;
        while ((value = input.read()) != -1 && value != '\n') {
            if (output.size() >= limit) {
                throw new IOException("Line exceeds limit");
            }
            if (value != '\r') output.write(value);
        }
        if (value < 0) throw new EOFException();
        return output.toString("US-ASCII");
    }

    /**
     * Writes only the status line and headers; callers write any body. The reason phrase is
     * "Error" for every code except 200, 206 and 204. Content-Range is copied only if it matches
     * the bytes pattern, and Accept-Ranges only when it is "bytes".
     */
    private static void writeHeader(
            OutputStream output, int code, String contentType,
            long contentLength, String contentRange,
            String acceptRanges) throws IOException {
        StringBuilder response = new StringBuilder(
            "HTTP/1.1 " + code + " " + (code == 200 ? "OK" : code == 206 ? "Partial Content" : code == 204 ? "No Content" : "Error") + "\r\n");
        response.append(
            "Connection: close\r\n" +
            "Access-Control-Allow-Origin: *\r\n" +
            "Access-Control-Allow-Methods: GET, HEAD, OPTIONS\r\n" +
            "Access-Control-Allow-Headers: Range, Content-Type\r\n" +
            "Access-Control-Expose-Headers: Content-Length, Content-Range, Accept-Ranges\r\n" +
            "Cache-Control: no-store\r\n" +
            "Content-Type: " + contentType + "\r\n");
        if (contentLength >= 0) {
            response.append("Content-Length: ")
                .append(contentLength).append("\r\n");
        }
        if (contentRange != null &&
                contentRange.matches("bytes [0-9*-]+/[0-9*]+")) {
            response.append("Content-Range: ")
                .append(contentRange).append("\r\n");
        }
        if ("bytes".equalsIgnoreCase(acceptRanges)) {
            response.append("Accept-Ranges: bytes\r\n");
        }
        output.write(response.append("\r\n").toString()
            .getBytes("US-ASCII"));
    }

    /**
     * Sends headers only with Content-Length 0, ignoring write failures from a client that may be
     * gone; the caller closes the socket.
     */
    private static void error(Socket socket, int code) {
        try {
            writeHeader(socket.getOutputStream(), code, "text/plain",
                0, null, null);
            socket.getOutputStream().flush();
        } catch (IOException ignored) { }
    }

    private void closeSocket(Socket socket) {
        sockets.remove(socket);
        try { socket.close(); } catch (IOException ignored) { }
    }

    /**
     * The order matters: closed is set and the tracked connections are disconnected under the
     * lock, so open() cannot register a new one; closing the server ends acceptLoop; closing the
     * sockets unblocks workers; the maps are cleared under the ids lock so add() cannot
     * interleave.
     */
    public void close() {
        synchronized (lifecycle) {
            closed = true;
            for (HttpURLConnection connection : upstreams) {
                connection.disconnect();
            }
        }
        try { server.close(); } catch (IOException ignored) { }
        for (Socket socket : sockets) closeSocket(socket);
        for (HttpURLConnection connection : upstreams) {
            connection.disconnect();
        }
        upstreams.clear();
        workers.shutdownNow();
        synchronized (ids) {
            entries.clear();
            ids.clear();
        }
    }

    /**
     * key points back into ids so eviction can remove the reverse mapping; root entries are never
     * evicted; lastUsed is volatile because worker threads write it and add() reads it.
     */
    private static final class Entry {
        final String url;
        final String hint;
        final String key;
        final boolean root;
        volatile long lastUsed = System.nanoTime();

        Entry(String url, String hint, String key, boolean root) {
            this.url = url;
            this.hint = hint;
            this.key = key;
            this.root = root;
        }
    }
}
