/*
 * Parses an HTTP/1.x response carrying a DNS-over-HTTPS answer from a raw stream and returns only
 * the body. It requires status 200, a single application/dns-message content type and no encoding
 * other than identity. The body is then read as chunked, by Content-Length, or until end of
 * stream, in that order of preference. Each line, header block, trailer block and body has a fixed
 * size limit, and any breach throws IOException.
 */
package com.dravebex.ibox.network;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

final class DohWire {
    private static final int MAX_HEADERS = 16 * 1024;
    private static final int MAX_BODY = 65535;
    private DohWire() {}
    static byte[] read(InputStream input) throws IOException {
        String status = line(input, 1024);
        // Only status 200 passes, with or without a reason phrase.
        if (!status.startsWith("HTTP/1.1 200 ") && !status.startsWith("HTTP/1.0 200 ")
                && !status.equals("HTTP/1.1 200") && !status.equals("HTTP/1.0 200")) {
            throw new IOException("DoH HTTP status");
        }
        int headerBytes = status.length(), headers = 0, contentLength = -1;
        boolean chunked = false, contentType = false, encoding = false;
        String line;
        while (true) {
            line = line(input, 4096);
            // The terminating empty line counts toward the limits as well
            headerBytes += line.length() + 2;
            // The blank line is counted too, so at most 63 real header lines fit.
            if (headerBytes > MAX_HEADERS || ++headers > 64) throw new IOException("DoH headers limit");
            if (line.length() == 0) break;
            int colon = line.indexOf(':');
            if (colon < 1) throw new IOException("DoH malformed header");
            String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
            String value = line.substring(colon + 1).trim();
            if (name.equals("content-length")) {
                // Exactly one Content-Length of one to five digits is allowed, and a repeat throws
                // even with the same value. 99999 passes the pattern but fails the body limit.
                if (contentLength >= 0 || !value.matches("[0-9]{1,5}")) throw new IOException("DoH length");
                contentLength = Integer.parseInt(value);
                if (contentLength > MAX_BODY) throw new IOException("DoH body limit");
            } else if (name.equals("transfer-encoding")) {
                // Only one transfer coding is accepted, and it must be chunked.
                if (encoding || !value.equalsIgnoreCase("chunked")) throw new IOException("DoH transfer encoding");
                chunked = true;
                encoding = true;
            } else if (name.equals("content-type")) {
                // Parameters after the first ';' are ignored, so "application/dns-message;
                // charset=x" passes.
                if (contentType || !value.split(";", 2)[0].trim().equalsIgnoreCase("application/dns-message")) {
                    throw new IOException("DoH content type");
                }
                contentType = true;
            } else if (name.equals("content-encoding") && !value.equalsIgnoreCase("identity")) {
                throw new IOException("DoH content encoding");
            }
        }
        // Content-Type is required, and chunked framing together with a Content-Length is rejected
        // as ambiguous.
        if (!contentType || (chunked && contentLength >= 0)) throw new IOException("DoH response framing");
        ByteArrayOutputStream body = new ByteArrayOutputStream(contentLength > 0 ? contentLength : 512);
        if (chunked) {
            for (int loop = 0; loop < 1024; loop++) {
                // Chunk extensions after ';' are dropped; "1a;x=y" gives a 26-byte chunk.
                String size = line(input, 128).split(";", 2)[0].trim();
                if (!size.matches("[0-9a-fA-F]{1,8}")) throw new IOException("DoH chunk size");
                long chunkLength = Long.parseLong(size, 16);
                // Checked before the zero test and the cast, so the running total never passes
                // 65535 and the int cast cannot overflow.
                if (chunkLength > MAX_BODY - body.size()) throw new IOException("DoH body limit");
                if (chunkLength == 0) break;
                exact(input, body, (int) chunkLength);
                if (input.read() != '\r' || input.read() != '\n') throw new IOException("DoH chunk separator");
                // At most 1023 non-empty chunks are read; if the 1024th carries data, the response
                // is rejected.
                if (loop == 1023) throw new IOException("DoH chunk count");
            }
            // Trailers are read and discarded, up to 64 lines plus the blank line within 16 KiB.
            int trailerBytes = 0, trailers = 0;
            while (true) {
                line = line(input, 4096);
                trailerBytes += line.length() + 2;
                if (trailers >= 64 || trailerBytes > MAX_HEADERS) throw new IOException("DoH trailers limit");
                if (line.length() == 0) break;
                trailers++;
            }
        } else if (contentLength >= 0) {
            exact(input, body, contentLength);
        } else { // length not given by a header: read until EOF
            byte[] readChunk = new byte[2048];
            int bytes;
            while ((bytes = input.read(readChunk)) != -1) {
                // A zero-byte read is not end of stream, so the loop reads again.
                if (bytes == 0) continue;
                if (body.size() + bytes > MAX_BODY) throw new IOException("DoH body limit");
                body.write(readChunk, 0, bytes);
            }
        }
        return body.toByteArray();
    }
    /**
     * Copies exactly length bytes and throws EOFException if the stream ends first; a zero length
     * reads nothing.
     */
    private static void exact(InputStream input, ByteArrayOutputStream output, int length) throws IOException {
        byte[] chunk = new byte[Math.min(2048, Math.max(1, length))];
        while (length > 0) {
            int read = input.read(chunk, 0, Math.min(chunk.length, length));
            if (read < 0) throw new EOFException("DoH incomplete body");
            if (read == 0) continue;
            output.write(chunk, 0, read);
            length -= read;
        }
    }
    /**
     * Reads one CRLF-terminated line of at most limit characters and returns it without the CRLF.
     * A bare LF, any other control character except tab, and any byte above 126 throw, so the
     * result is printable ASCII.
     */
    private static String line(InputStream input, int limit) throws IOException {
        StringBuilder output = new StringBuilder();
        // A line of exactly limit characters still returns if CR follows; one more character makes
        // it too long.
        while (output.length() <= limit) {
            int next = input.read();
            if (next < 0) throw new EOFException("DoH incomplete line");
            if (next == '\r') {
                if (input.read() != '\n') throw new IOException("DoH line separator");
                return output.toString();
            }
            if (next != '\t' && (next < 32 || next > 126)) throw new IOException("DoH header character");
            output.append((char) next);
        }
        throw new IOException("DoH line limit");
    }
}
