/*
 * Decodes raw IPv4 packets sent to DNS_IP port 53 into UDP or TCP request records. It also builds
 * the reply packets, sent from DNS_IP port 53 back to the requester's address and port, with their
 * IP and transport checksums filled in. Separate helpers check DNS payloads: validQuery accepts
 * one-question queries, matches pairs a response with its query, and failure and fitUdp build
 * replies that hold only the header and question. Name parsing follows compression pointers only
 * backwards, so malformed input ends in a rejection.
 */
package com.dravebex.ibox.network;

import java.io.IOException;
import java.util.Arrays;

/** DNS packet parser and UDP/TCP response builder. */
final class DnsPacketCodec {
    /**
     * MAX_DNS is the largest 16-bit length. MAX_UDP bounds both the client's advertised size in
     * udpLimit and udpResponse's payload.
     */
    static final int MAX_DNS = 65535, MAX_UDP = 32739;
    static final byte[] DNS_IP = {10, 88, 0, 2};

    /**
     * For UDP the TCP-only fields are zero. The payload is the bytes after the transport header,
     * up to the IP total length.
     */
    static final class Packet {
        final byte[] source, payload;
        final int sourcePort, protocol, flags, window;
        final long sequence, acknowledgement;

        Packet(byte[] source, int sourcePort, int protocol, int flags, int window,
               long sequence, long acknowledgement, byte[] payload) {
            this.source = source;
            this.sourcePort = sourcePort;
            this.protocol = protocol;
            this.flags = flags;
            this.window = window;
            this.sequence = sequence;
            this.acknowledgement = acknowledgement;
            this.payload = payload;
        }

        String key() {
            return (source[0] & 255) + "." + (source[1] & 255) + "."
                    + (source[2] & 255) + "." + (source[3] & 255) + ":" + sourcePort;
        }
    }

    static Packet parse(byte[] packet, int length) {
        if (packet == null || length < 28 || length > packet.length
                || (packet[0] & 0xf0) != 0x40) return null;
        // A first byte of 0x45 gives ihl = 5 * 4 = 20. total may be below length, and any trailing
        // bytes are ignored.
        int ihl = (packet[0] & 0x0f) * 4, total = u16(packet, 2);
        // Mask 0x3fff covers the more-fragments flag and the fragment offset, so every fragment is
        // rejected while the don't-fragment bit is allowed.
        if (ihl < 20 || total > length || total < ihl + 8
                || (u16(packet, 6) & 0x3fff) != 0) return null;
        for (int i = 0; i < 4; i++) if (packet[16 + i] != DNS_IP[i]) return null;
        int protocol = packet[9] & 255;
        if (u16(packet, ihl + 2) != 53 || u16(packet, ihl) == 0) return null;
        byte[] source = Arrays.copyOfRange(packet, 12, 16);
        if (protocol == 17) {
            int udpLength = u16(packet, ihl + 4);
            // The UDP length must equal the IP payload size and cover at least the 8-byte UDP
            // header plus a 12-byte DNS header.
            if (udpLength < 20 || udpLength != total - ihl) return null;
            return new Packet(source, u16(packet, ihl), 17, 0, 0, 0, 0,
                    Arrays.copyOfRange(packet, ihl + 8, total));
        }
        if (protocol != 6 || total < ihl + 20) return null;
        // The data offset is the high nibble in 32-bit words: 0x50 gives 20 bytes. The payload
        // starts after any options.
        int tcpHeader = ((packet[ihl + 12] & 255) >>> 4) * 4;
        if (tcpHeader < 20 || total < ihl + tcpHeader) return null;
        return new Packet(source, u16(packet, ihl), 6, packet[ihl + 13] & 255,
                u16(packet, ihl + 14), u32(packet, ihl + 4), u32(packet, ihl + 8),
                Arrays.copyOfRange(packet, ihl + tcpHeader, total));
    }

    static byte[] udpResponse(Packet request, byte[] dns) throws IOException {
        if (dns.length > MAX_UDP) throw new IOException("DNS reply too large");
        byte[] packet = ip(request, 17, dns.length + 8);
        put16(packet, 20, 53);
        put16(packet, 22, request.sourcePort);
        put16(packet, 24, dns.length + 8);
        System.arraycopy(dns, 0, packet, 28, dns.length);
        int sum = transportChecksum(packet, 20, packet.length - 20, 17);
        // A computed checksum of 0 is sent as 0xffff, because a zero UDP checksum means none was
        // sent. In ones' complement both values are equal.
        put16(packet, 26, sum == 0 ? 0xffff : sum);
        return packet;
    }

    static byte[] tcpResponse(Packet request, long sequence, long acknowledgement,
                              int flags, byte[] data) {
        // A SYN (flag 0x02) gets 4 extra bytes for the MSS option, making the header 24 bytes.
        int header = 20 + ((flags & 0x02) != 0 ? 4 : 0);
        byte[] packet = ip(request, 6, header + data.length);
        put16(packet, 20, 53);
        put16(packet, 22, request.sourcePort);
        put32(packet, 24, sequence);
        put32(packet, 28, acknowledgement);
        // Header length in words goes in the high nibble: 20 bytes give 0x50, 24 give 0x60.
        packet[32] = (byte) ((header / 4) << 4);
        packet[33] = (byte) flags;
        put16(packet, 34, 32768);
        if ((flags & 0x02) != 0) {
            // SYN carries an MSS option.
            packet[40] = 2;
            packet[41] = 4;
            // Option kind 2, length 4, then a 16-bit segment size of 1200.
            put16(packet, 42, 1200);
        }
        System.arraycopy(data, 0, packet, 20 + header, data.length);
        put16(packet, 36, transportChecksum(packet, 20, packet.length - 20, 6));
        return packet;
    }

    /**
     * Leaves transportLength zeroed bytes after a 20-byte header with TTL 64, source DNS_IP and
     * the requester as destination.
     */
    private static byte[] ip(Packet request, int protocol, int transportLength) {
        byte[] packet = new byte[20 + transportLength];
        packet[0] = 0x45;
        put16(packet, 2, packet.length);
        packet[8] = 64;
        packet[9] = (byte) protocol;
        System.arraycopy(DNS_IP, 0, packet, 12, 4);
        System.arraycopy(request.source, 0, packet, 16, 4);
        // Only the 20 header bytes are summed, while the checksum field is still zero.
        put16(packet, 10, checksum(packet, 0, 20, 0));
        return packet;
    }

    /**
     * Rejects responses (QR set), any nonzero opcode, a question count other than 1, and a
     * question that runs past the end.
     */
    static boolean validQuery(byte[] dns) {
        if (dns == null || dns.length < 12 || dns.length > MAX_DNS
                || (dns[2] & 0x80) != 0 || (dns[2] & 0x78) != 0
                || u16(dns, 4) != 1) return false;
        try { questionEnd(dns); return true; } catch (IOException ignored) { return false; }
    }

    /**
     * Names are compared as returned by name, so letter case is ignored. Type and class must match
     * too.
     */
    static boolean matches(byte[] query, byte[] response) {
        if (response == null || response.length < 12 || response.length > MAX_DNS
                || (response[2] & 0x80) == 0 || u16(response, 0) != u16(query, 0)
                || u16(response, 4) != 1) return false;
        try {
            int[] at = {12}, reply = {12};
            if (!name(query, at).equals(name(response, reply))
                    || at[0] + 4 > query.length || reply[0] + 4 > response.length) {
                return false;
            }
            return u16(query, at[0]) == u16(response, reply[0])
                    && u16(query, at[0] + 2) == u16(response, reply[0] + 2);
        } catch (IOException ignored) {
            return false;
        }
    }

    static byte[] failure(byte[] query) { return shortResponse(query, false); }

    static byte[] fitUdp(byte[] query, byte[] response) {
        // An oversized response is replaced by a truncated reply holding only the header and
        // question, which tells the client to retry over TCP.
        return response.length <= udpLimit(query) ? response : shortResponse(query, true);
    }

    /**
     * If the question doesn't parse, only the 12-byte header is copied. Byte 2 keeps the query's
     * RD bit and adds QR, plus TC when truncated. Byte 3 keeps CD and adds RA, plus rcode 2 for
     * failures. The question count is kept from the query.
     */
    private static byte[] shortResponse(byte[] query, boolean truncated) {
        int end = 12;
        try { end = questionEnd(query); } catch (IOException ignored) { }
        byte[] response = Arrays.copyOf(query, end);
        response[2] = (byte) (0x80 | (query[2] & 0x01) | (truncated ? 0x02 : 0));
        response[3] = (byte) (0x80 | (query[3] & 0x10) | (truncated ? 0 : 0x02));
        for (int i = 6; i < 12; i++) response[i] = 0;
        return response;
    }

    /**
     * Looks for an OPT record (type 41), whose class field is clamped to 512..MAX_UDP: 4096 stays
     * 4096, 100 gives 512, 65000 gives 32739. With no OPT record, a malformed record or more than
     * 64 records, the limit is 512.
     */
    private static int udpLimit(byte[] query) {
        try {
            int offset = questionEnd(query);
            int records = u16(query, 6) + u16(query, 8) + u16(query, 10);
            if (records > 64) return 512;
            for (int i = 0; i < records; i++) {
                int[] p = {offset}; name(query, p); offset = p[0];
                if (offset + 10 > query.length) return 512;
                int type = u16(query, offset), dataLength = u16(query, offset + 8);
                if (offset + 10 + dataLength > query.length) return 512;
                if (type == 41) return Math.min(MAX_UDP, Math.max(512, u16(query, offset + 2)));
                offset += 10 + dataLength;
            }
        } catch (IOException ignored) { }
        return 512;
    }

    private static int questionEnd(byte[] packet) throws IOException {
        int[] offset = {12};
        name(packet, offset);
        if (offset[0] + 4 > packet.length) throw new IOException("Short DNS question");
        return offset[0] + 4;
    }

    /** Each label is written as its length character followed by its lower-cased bytes. */
    private static String name(byte[] packet, int[] at) throws IOException {
        // end is the offset after the first pointer, where the caller continues after a
        // compressed name.
        int offset = at[0], jumps = 0, nameLength = 0, end = -1;
        StringBuilder name = new StringBuilder();
        while (true) {
            if (++jumps > 128) throw new IOException("DNS pointer cycle");
            if (offset >= packet.length) throw new IOException("Short DNS name");
            int length = packet[offset++] & 255;
            // For a plain name, at[0] ends just past the zero byte. For a compressed name it ends
            // just past the first 2-byte pointer.
            if (length == 0) { at[0] = end < 0 ? offset : end; return name.toString(); }
            if ((length & 0xc0) == 0xc0) {
                if (offset >= packet.length) throw new IOException("Short DNS pointer");
                // The low 14 bits are an absolute offset, so 0xC0 0x0C points to offset 12.
                int target = ((length & 63) << 8) | (packet[offset++] & 255);
                // Each jump must go before the pointer's own first byte, so jumps always move
                // backwards.
                if (target >= offset - 2) throw new IOException("Invalid DNS pointer");
                if (end < 0) end = offset;
                offset = target;
            } else if (length <= 63 && offset + length <= packet.length
                    && (nameLength += length + 1) <= 255) {
                name.append((char) length);
                for (int i = 0; i < length; i++) {
                    int b = packet[offset++] & 255;
                    // Only ASCII A to Z are lowered, so names compare equal regardless of case.
                    if (b >= 'A' && b <= 'Z') b += 32;
                    name.append((char) b);
                }
            } else throw new IOException("Invalid DNS label");
        }
    }

    static int u16(byte[] data, int offset) {
        return ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
    }

    /**
     * Returns the unsigned value, so ff ff ff ff gives 4294967295, not -1.
     */
    static long u32(byte[] data, int offset) {
        return ((long) u16(data, offset) << 16) | u16(data, offset + 2);
    }

    static void put16(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 8);
        data[offset + 1] = (byte) value;
    }

    static void put32(byte[] data, int offset, long value) {
        put16(data, offset, (int) (value >>> 16));
        put16(data, offset + 2, (int) value);
    }

    /**
     * Wraps at 2^32 like TCP sequence numbers: plus(4294967295, 2) is 1.
     */
    static long plus(long sequence, int delta) {
        return (sequence + delta) & 0xffffffffL;
    }

    /**
     * Seeds the sum with the pseudo-header: protocol, transport length and both addresses at bytes
     * 12 to 19. This assumes a 20-byte IPv4 header at index 0.
     */
    static int transportChecksum(byte[] data, int offset, int length, int protocol) {
        long sum = protocol + length;
        for (int i = 12; i < 20; i += 2) sum += u16(data, i);
        return checksum(data, offset, length, sum);
    }

    static int checksum(byte[] data, int offset, int length, long sum) {
        int end = offset + length;
        while (offset + 1 < end) { sum += u16(data, offset); offset += 2; }
        // An odd last byte is padded as the high byte of a 16-bit word. Carries are then folded
        // back into the low 16 bits.
        if (offset < end) sum += (data[offset] & 255) << 8;
        while (sum >>> 16 != 0) sum = (sum & 65535) + (sum >>> 16);
        return (int) (~sum & 65535);
    }
}
