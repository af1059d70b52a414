/*
 * Resolves a DNS query by DNS-over-HTTPS. The query is checked and looked up in a shared response
 * cache. Otherwise it is sent as an HTTP/1.1 POST over a TLS socket exempted from the VPN by
 * VpnService.protect, and the answer is parsed by DohWire, checked against the query and cached. A
 * watchdog on the shared legacy timer closes the socket after 15 seconds, and cancelAll closes
 * every socket in flight and swaps in an empty cache. The class also records a failure message for
 * the user and reports TLS readiness.
 */
package com.dravebex.ibox.network;

import android.content.Context;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

// DNS-over-HTTPS queries sent over protected TLS sockets, with a response cache
public final class LegacyEncryptedDns {
    /**
     * Sockets in flight, used as a concurrent set so cancelAll on another thread can close them
     * and unblock their queries.
     */
    private static final Map<Socket, Boolean> SOCKETS = new ConcurrentHashMap<Socket, Boolean>();
    /**
     * cancelAll replaces it rather than clearing it. Each query keeps the instance it started
     * with, so an answer arriving after cancellation lands in the discarded cache.
     */
    private static volatile DnsResponseCache cache = new DnsResponseCache();
    private static volatile SSLContext sharedContext;
    /**
     * Read by getFailure from any thread; null means no failure is recorded.
     */
    private static volatile String failure;

    private LegacyEncryptedDns() {}

    public static String getFailure() { return failure; }

    public static void clearFailure() { failure = null; }

    public static void showFailure(final Context context) {
        // Set before posting, so getFailure sees the message even before the toast appears.
        failure = "Turbo indispon\u00edvel neste momento \u00b7 conex\u00e3o normal mantida";
        // Posted to the main looper, so the toast is shown on the UI thread whichever thread
        // reports the failure.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                Toast.makeText(context.getApplicationContext(),
                        "N\u00e3o foi poss\u00edvel estabelecer o DNS seguro do Turbo. A conex\u00e3o normal continua dispon\u00edvel.",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    // Checks that the platform can create a TLS socket offering TLS 1.2 or newer
    public static boolean ready() {
        SSLSocket socket = null;
        try {
            // An unconnected socket is enough to ask which protocols are supported; finally closes
            // it on every path.
            socket = (SSLSocket) context().getSocketFactory().createSocket();
            enableSecureProtocols(socket);
            return true;
        } catch (IOException unavailable) {
            return false;
        } catch (RuntimeException unavailable) {
            return false;
        } finally {
            close(socket);
        }
    }

    public static void configure(VpnService service, VpnService.Builder builder) throws Exception {
        // Below API 21 the builder is left unchanged.
        if (Build.VERSION.SDK_INT >= 21) Api21.allowOnlyApp(service, builder);
    }

    public static void cancelAll() {
        cache = new DnsResponseCache();
        for (Socket socket : SOCKETS.keySet()) close(socket);
    }

    /**
     * Takes target 1 or 2, each naming a fixed resolver. Returns the answer passed through
     * DnsPacketCodec.fitUdp with the query, taken from the cache when it holds one.
     */
    public static byte[] query(VpnService service, int target, final byte[] query) throws IOException {
        if ((target != 1 && target != 2) || !DnsPacketCodec.validQuery(query)) {
            throw new IOException("Invalid DNS query");
        }
        DnsResponseCache localCache = cache;
        // Cache times use System.nanoTime in milliseconds, a monotonic clock rather than wall
        // time.
        byte[] cached = localCache.get(target, query, System.nanoTime() / 1000_000L);
        if (cached != null) return DnsPacketCodec.fitUdp(query, cached);
        final Socket raw = new Socket();
        SOCKETS.put(raw, Boolean.TRUE);
        // Bounds the whole exchange at 15 seconds, on top of the five-second per-operation
        // timeouts. Closing the raw socket makes a blocked connect, handshake, write or read fail.
        ScheduledFuture<?> watchdog = DnsTaskScheduler.scheduleLegacy(new Runnable() {
            @Override public void run() { close(raw); }
        }, 15_000L);
        SSLSocket socket = null;
        try {
            byte[] address = target == 1 ? new byte[] {1, 1, 1, 1} : new byte[] {8, 8, 8, 8};
            String host = target == 1 ? "cloudflare-dns.com" : "dns.google";
            raw.bind(new InetSocketAddress(0));
            // A failed protect throws rather than letting the query travel through the tunnel.
            if (!service.protect(raw)) throw new IOException("DNS socket protection unavailable");
            raw.connect(server(address), 5000);
            raw.setSoTimeout(5000);
            socket = (SSLSocket) context().getSocketFactory()
                    .createSocket(raw, host, 443, true);
            socket.setSoTimeout(5000);
            enableSecureProtocols(socket);
            socket.startHandshake();
            // SSLSocket checks the certificate chain but not the host name, so the platform HTTPS
            // verifier is applied after the handshake.
            if (!HttpsURLConnection.getDefaultHostnameVerifier()
                    .verify(host, socket.getSession())) {
                throw new SSLPeerUnverifiedException("DNS TLS hostname mismatch");
            }
            OutputStream output = socket.getOutputStream();
            // Connection: close and identity encoding fit what DohWire accepts, including a body
            // with no length, which is read until the server closes.
            output.write(("POST /dns-query HTTP/1.1\r\nHost: " + host
                    + "\r\nContent-Type: application/dns-message\r\nAccept: application/dns-message\r\nAccept-Encoding: identity\r\nConnection: close\r\nContent-Length: "
                    + query.length + "\r\n\r\n").getBytes("US-ASCII"));
            output.write(query);
            output.flush();
            byte[] answer = DohWire.read(new BufferedInputStream(socket.getInputStream()));
            // A mismatched answer is neither cached nor returned.
            if (!DnsPacketCodec.matches(query, answer)) throw new IOException("DNS response mismatch");
            localCache.put(target, query, answer, System.nanoTime() / 1000_000L);
            return DnsPacketCodec.fitUdp(query, answer);
        } finally {
            // Runs on success and failure alike: the watchdog is cancelled, both sockets are
            // closed, and raw leaves the in-flight set.
            DnsTaskScheduler.cancelLegacy(watchdog);
            close(socket);
            close(raw);
            SOCKETS.remove(raw);
        }
    }

    /**
     * The DoH server at the given address on port 443. The system property ibox.turbo.doh
     * ("host:port") points every mode at another server instead, such as a local stand-in.
     */
    static InetSocketAddress server(byte[] address) throws IOException {
        String other = System.getProperty("ibox.turbo.doh");
        // Without the property, each target uses its own address on port 443.
        if (other == null) return new InetSocketAddress(InetAddress.getByAddress(address), 443);
        // The override is split at the last colon, so "host:8443" gives host "host" and port 8443.
        int colon = other.lastIndexOf(':');
        return new InetSocketAddress(other.substring(0, colon), Integer.parseInt(other.substring(colon + 1)));
    }

    private static SSLContext context() throws IOException {
        // Double-checked locking on a volatile field builds one SSLContext, which every socket
        // then shares.
        SSLContext ready = sharedContext;
        if (ready != null) return ready;
        synchronized (LegacyEncryptedDns.class) {
            ready = sharedContext;
            if (ready == null) {
                try {
                    // Default key and trust managers of the system provider
                    ready = SSLContext.getInstance("TLS");
                    ready.init(null, null, null);
                    sharedContext = ready;
                } catch (GeneralSecurityException unavailable) {
                    throw new IOException("Secure TLS unavailable", unavailable);
                }
            }
            return ready;
        }
    }

    static void enableSecureProtocols(SSLSocket socket) throws IOException {
        // Restrict the socket to TLS 1.2 and TLS 1.3
        String[] protocols = secureProtocols(socket.getSupportedProtocols());
        // Throws when the platform supports neither TLS 1.2 nor 1.3.
        if (protocols.length == 0) throw new IOException("TLS 1.2 unavailable");
        socket.setEnabledProtocols(protocols);
    }

    static String[] secureProtocols(String[] supported) {
        // Keeps the platform's order; ["TLSv1", "TLSv1.2", "TLSv1.3"] becomes ["TLSv1.2",
        // "TLSv1.3"].
        ArrayList<String> secure = new ArrayList<String>();
        for (String protocol : supported) {
            if (protocol.equals("TLSv1.2") || protocol.equals("TLSv1.3")) secure.add(protocol);
        }
        return secure.toArray(new String[secure.size()]);
    }

    /**
     * Null-tolerant close that ignores IOException, used on every cleanup path.
     */
    private static void close(Socket socket) {
        if (socket != null) {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Kept in its own class so the API 21 method is referenced only behind the version check in
     * configure.
     */
    private static final class Api21 {
        static void allowOnlyApp(VpnService service, VpnService.Builder builder) throws Exception {
            // Limits the VPN to this app's own package, so other apps' traffic stays outside the
            // tunnel.
            builder.addAllowedApplication(service.getPackageName());
        }
    }
}
