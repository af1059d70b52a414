/*
 * Emulates the server side of one TCP connection that carries DNS queries. The constructor answers
 * a client SYN, receive consumes client segments, and tick drives the idle and retransmission
 * timeouts. Each complete length-prefixed query goes to the Resolver, and each reply is framed and
 * written back through the Writer one segment at a time, waiting for an acknowledgement before the
 * next. The entry points and receiveAnswer are synchronized, so resolver callbacks from other
 * threads and incoming segments are serialized on this object.
 */
package com.dravebex.ibox.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;

final class DnsTcpSession {
    interface Writer { void write(byte[] packet) throws IOException; }
    interface Reply { void complete(byte[] payload); }
    interface Resolver { void resolve(byte[] query, Reply handler); }
    private static final long RETRANSMIT_MILLIS = 1500L, IDLE_MILLIS = 30000L;
    private final DnsPacketCodec.Packet peer;
    private final Writer writer;
    private final Resolver resolver;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    /**
     * Framed answers waiting to be sent, each already carrying its two-byte length prefix.
     */
    private final ArrayDeque<byte[]> answers = new ArrayDeque<>();
    private long clientNext, serverNext, sentAt, lastActivity;
    /**
     * outstanding counts queries given to the resolver whose framed answers are not yet fully
     * queued for sending; at most 4 are allowed.
     */
    private int peerWindow, retransmissions, outstanding;
    private boolean open = true, established, finishing, finSent;
    /**
     * pending is the one sent segment still awaiting acknowledgement, kept for retransmission;
     * response is the framed answer currently being cut into segments.
     */
    private byte[] pending, response;
    private int responseOffset;
    DnsTcpSession(DnsPacketCodec.Packet syn, long syntheticSequence, long now, Writer out, Resolver resolverTarget) throws IOException {
        peer = syn;
        writer = out;
        resolver = resolverTarget;
        // The SYN uses one sequence number, so the first expected data byte is the client sequence
        // plus one.
        clientNext = DnsPacketCodec.plus(syn.sequence, 1);
        serverNext = syntheticSequence;
        lastActivity = now;
        peerWindow = syn.window;
        // 0x12 is SYN|ACK; send also advances serverNext by one for the SYN.
        send(0x12, new byte[0], now);
    }
    synchronized boolean isOpen() { return open; }
    synchronized void receive(DnsPacketCodec.Packet segment, long now) throws IOException {
        if (!open) return;
        lastActivity = now;
        // Flag bits follow TCP: 0x04 is RST, which closes the session at once.
        if ((segment.flags & 0x04) != 0) { close(); return; }
        if ((segment.flags & 0x02) != 0) {
            // A repeated SYN before the handshake completes gets the stored SYN-ACK again.
            if (!established && pending != null) writer.write(pending);
            return;
        }
        if ((segment.flags & 0x10) == 0) return;
        peerWindow = segment.window;
        // send has already moved serverNext past each segment, so only an ACK covering everything
        // sent clears pending. The first such ACK establishes the session, and one after our FIN
        // closes it.
        if (pending != null && segment.acknowledgement == serverNext) {
            pending = null;
            retransmissions = 0;
            if (!established) established = true;
            if (finSent) { close(); return; }
        }
        if (!established) return;
        if (segment.payload.length > 0 || (segment.flags & 0x01) != 0) {
            // Out-of-order data is dropped and answered with a duplicate ACK of clientNext, so the
            // client resends from there.
            if (segment.sequence != clientNext) { ack(); return; }
            // 65537 is one largest frame, a 65535-byte message plus its two-byte prefix; a larger
            // buffer resets the connection.
            if (segment.payload.length + incoming.size() > 65537) {
                reset(); return;
            }
            incoming.write(segment.payload, 0, segment.payload.length);
            clientNext = DnsPacketCodec.plus(clientNext, segment.payload.length);
            if ((segment.flags & 0x01) != 0) {
                // FIN uses one sequence number; finishing lets pump send our FIN once all answers
                // are out.
                clientNext = DnsPacketCodec.plus(clientNext, 1);
                finishing = true;
            }
            ack();
            drainQueries();
        }
        // Also reached for bare ACKs, so each acknowledgement releases the next segment.
        pump(now);
    }
    /**
     * Cuts the buffer into frames of a two-byte length plus message; for example, 2+30+1 buffered
     * bytes yield one 30-byte query, and the last byte is kept for the next segment.
     */
    private void drainQueries() throws IOException {
        byte[] data = incoming.toByteArray();
        int offset = 0;
        while (offset + 2 <= data.length) {
            int length = DnsPacketCodec.u16(data, offset);
            // Anything shorter than the 12-byte DNS header cannot be a query.
            if (length < 12) { reset(); return; }
            if (offset + 2 + length > data.length) break;
            // A fifth query while four are still unanswered resets the connection.
            if (outstanding >= 4) { reset(); return; }
            final byte[] query = Arrays.copyOfRange(data, offset + 2, offset + 2 + length);
            if (!DnsPacketCodec.validQuery(query)) { reset(); return; }
            offset += 2 + length;
            // Counted before resolve, since the resolver may call back at once on this thread and
            // the monitor is reentrant.
            outstanding++;
            resolver.resolve(query, new Reply() {
                @Override public void complete(byte[] raw) { receiveAnswer(query, raw); }
            });
        }
        if (offset > 0) {
            incoming.reset();
            incoming.write(data, offset, data.length - offset);
        }
    }
    private synchronized void receiveAnswer(byte[] query, byte[] raw) {
        if (!open) return;
        // An answer that does not match its query is replaced with a failure response built from
        // the query, so the client still gets a reply.
        if (!DnsPacketCodec.matches(query, raw)) raw = DnsPacketCodec.failure(query);
        byte[] framed = new byte[raw.length + 2];
        DnsPacketCodec.put16(framed, 0, raw.length);
        System.arraycopy(raw, 0, framed, 2, raw.length);
        answers.add(framed);
        // Runs on the resolver's thread, so the time is taken here; a write failure closes the
        // session without sending a reset.
        try { pump(System.nanoTime() / 1000000L); } catch (IOException ignored) { close(); }
    }
    private void pump(long now) throws IOException {
        // Stop-and-wait: nothing new goes out while a segment is unacknowledged, before the
        // handshake, or while the peer window is zero.
        if (!open || pending != null || !established || peerWindow == 0) return;
        if (response == null && !answers.isEmpty()) {
            response = answers.remove();
            responseOffset = 0;
        }
        if (response != null) {
            // Example: a 3000-byte framed answer with a 65535 window goes out as 1200, 1200 and
            // 600 bytes, each after the previous ACK.
            int segmentLength = Math.min(1200, Math.min(peerWindow, response.length - responseOffset));
            byte[] segmentPayload = Arrays.copyOfRange(response, responseOffset, responseOffset + segmentLength);
            responseOffset += segmentLength;
            if (responseOffset == response.length) {
                response = null;
                // outstanding drops when the answer's last byte is queued, not when it is
                // acknowledged.
                outstanding--;
            }
            send(0x18, segmentPayload, now);
        } else if (finishing && outstanding == 0) {
            finSent = true;
            send(0x11, new byte[0], now);
        }
    }
    /**
     * Bare ACKs are not stored in pending, so they are never retransmitted and do not advance
     * serverNext.
     */
    private void ack() throws IOException { writer.write(DnsPacketCodec.tcpResponse(peer, serverNext, clientNext, 0x10, new byte[0])); }
    private void send(int flags, byte[] tcpPayload, long now) throws IOException {
        pending = DnsPacketCodec.tcpResponse(peer, serverNext, clientNext, flags, tcpPayload);
        // SYN (0x02) and FIN (0x01) each take one sequence number beyond the payload.
        serverNext = DnsPacketCodec.plus(serverNext, tcpPayload.length + ((flags & 0x03) != 0 ? 1 : 0));
        sentAt = now;
        retransmissions = 0;
        writer.write(pending);
    }
    synchronized void tick(long now) throws IOException {
        if (!open) return;
        // Thirty seconds without a client segment resets the session in any state.
        if (now - lastActivity > IDLE_MILLIS) { reset(); return; }
        if (pending != null && now - sentAt >= RETRANSMIT_MILLIS) {
            retransmissions++;
            // The fifth timeout of the same segment resets the connection instead of resending it.
            if (retransmissions > 4) { reset(); return; }
            writer.write(pending);
            sentAt = now;
        }
    }
    private void reset() throws IOException {
        // 0x14 is RST|ACK; close runs even when the write fails.
        try { writer.write(DnsPacketCodec.tcpResponse(peer, serverNext, clientNext, 0x14, new byte[0])); }
        finally { close(); }
    }
    synchronized void close() {
        // After this, every entry point returns early, and late resolver replies are dropped.
        open = false;
        incoming.reset();
        answers.clear();
        pending = null;
        response = null;
    }
}
