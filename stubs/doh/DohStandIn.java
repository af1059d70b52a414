/*
 * Stand-in for the public DNS-over-HTTPS servers that LegacyEncryptedDns names by fixed address
 * (1.1.1.1 and 8.8.8.8), which no run or test calls. It serves HTTPS on 127.0.0.1 with the key
 * store it is given and answers POST /dns-query (application/dns-message) with a DNS answer for the
 * question asked, built from a hosts-format file (stubs/doh/hosts): A and AAAA records for the
 * names listed there, NXDOMAIN for any other name. Point the app at it with the system property
 * ibox.turbo.doh=127.0.0.1:<port> and let the JVM trust its certificate (javax.net.ssl.trustStore);
 * the certificate must name cloudflare-dns.com and dns.google.
 */
package doh;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DohStandIn {
    private static final int TTL = 300;
    private final Map<String, List<InetAddress>> hosts = new HashMap<>();
    private final HttpsServer server;

    public DohStandIn(File hostsFile, File keyStore, char[] password) throws Exception {
        for (String line : Files.readAllLines(hostsFile.toPath())) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < fields.length; i++) {
                hosts.computeIfAbsent(fields[i].toLowerCase(Locale.US), k -> new ArrayList<>())
                        .add(InetAddress.getByName(fields[0]));
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/dns-query", this::exchange);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void exchange(HttpExchange exchange) throws IOException {
        try {
            // Only POST is answered; a GET carrying a dns= parameter gets 415 here, while RFC 8484
            // servers must accept both methods.
            if (!"POST".equals(exchange.getRequestMethod())
                    || !"application/dns-message".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
                exchange.sendResponseHeaders(415, -1);
                return;
            }
            byte[] answer;
            try {
                answer = answer(exchange.getRequestBody().readAllBytes());
            } catch (RuntimeException malformed) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/dns-message");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(answer); }
        } finally {
            exchange.close();
        }
    }

    /** The answer to one DNS query with one uncompressed question. */
    private byte[] answer(byte[] query) {
        int at = 12;
        StringBuilder name = new StringBuilder();
        while (query[at] != 0) {
            int length = query[at] & 255;
            if (length > 63) throw new IllegalArgumentException("label");
            if (name.length() > 0) name.append('.');
            name.append(new String(query, at + 1, length, java.nio.charset.StandardCharsets.US_ASCII));
            at += length + 1;
        }
        int questionEnd = at + 5;
        int type = ((query[at + 1] & 255) << 8) | (query[at + 2] & 255);
        List<InetAddress> known = hosts.get(name.toString().toLowerCase(Locale.US));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(query, 0, 2);
        // QR and the asker's RD; RA; rcode 3 (NXDOMAIN) for a name not listed.
        out.write(0x80 | (query[2] & 0x01));
        out.write(known == null ? 0x83 : 0x80);
        int count = 0;
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        for (InetAddress address : known == null ? new ArrayList<InetAddress>() : known) {
            byte[] data = address.getAddress();
            if ((type == 1 && data.length == 4) || (type == 28 && data.length == 16)) {
                // Every answer carries the fixed TTL of 300, while public resolvers pass on each
                // record's own TTL, counting down in their cache.
                records.write(new byte[] {(byte) 0xc0, 12, 0, (byte) type, 0, 1,
                        0, 0, (byte) (TTL >> 8), (byte) TTL, 0, (byte) data.length}, 0, 12);
                records.write(data, 0, data.length);
                count++;
            }
        }
        // ARCOUNT is written as zero, so the OPT record of an EDNS query is dropped, whereas EDNS
        // resolvers answer with one; a listed name with no record of the asked type gets NOERROR
        // and no answers.
        out.write(new byte[] {0, 1, 0, (byte) count, 0, 0, 0, 0}, 0, 8);
        out.write(query, 12, questionEnd - 12);
        out.write(records.toByteArray(), 0, records.size());
        return out.toByteArray();
    }
}
