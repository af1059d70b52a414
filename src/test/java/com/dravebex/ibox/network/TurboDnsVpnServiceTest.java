package com.dravebex.ibox.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import doh.DohStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The service's packet path against the DoH stand-in (stubs/doh) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TurboDnsVpnServiceTest {
    /**
     * The A-record address that the tests expect for both panel.example and localhost.
     */
    private static final byte[] LOOPBACK = {127, 0, 0, 1};
    private DohStandIn standIn;
    /**
     * The tunnel's output callback is out::add, so every packet it emits lands here in order and
     * is taken with a timeout.
     */
    private final BlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
    private TurboDnsVpnService.Tunnel tunnel;

    @Before
    public void start() throws Exception {
        standIn = new DohStandIn(new File("stubs/doh/hosts"), new File("target/doh-standin/doh.p12"),
                "standin".toCharArray());
        System.setProperty("ibox.turbo.doh", "127.0.0.1:" + standIn.port());
        // The tunnel is built on a Robolectric-created service, so no real VPN interface is
        // involved.
        tunnel = new TurboDnsVpnService.Tunnel(Robolectric.setupService(TurboDnsVpnService.class), 1, out::add);
    }

    @After
    public void stop() {
        tunnel.close();
        standIn.stop();
        System.clearProperty("ibox.turbo.doh");
    }

    @Test
    public void udpQueryIsAnsweredOverDohThenFromTheCache() throws Exception {
        byte[] reply = udpAnswer(0x1234, "panel.example", 1);
        // From 10.88.0.2:53 back to the asking socket 10.88.0.1:40000.
        assertArrayEquals(new byte[] {10, 88, 0, 2, 10, 88, 0, 1, 0, 53, (byte) 0x9c, 0x40},
                Arrays.copyOfRange(reply, 12, 24));
        // Offset 28 is 20 bytes of IP header plus 8 of UDP, where the DNS id starts; 34 is 28 + 6,
        // the answer count.
        assertEquals(0x1234, DnsPacketCodec.u16(reply, 28));
        assertEquals(1, DnsPacketCodec.u16(reply, 34));
        assertArrayEquals(LOOPBACK, Arrays.copyOfRange(reply, reply.length - 4, reply.length));
        // With the DoH server stopped, the second answer can only come from the cache, and it must
        // carry the new id 0x5678.
        standIn.stop();
        byte[] cached = udpAnswer(0x5678, "panel.example", 1);
        assertEquals(0x5678, DnsPacketCodec.u16(cached, 28));
        assertArrayEquals(LOOPBACK, Arrays.copyOfRange(cached, cached.length - 4, cached.length));
    }

    @Test
    public void tcpQueryGetsItsFramedAnswer() throws Exception {
        // Protocol 6 is TCP; flags 0x02 is a SYN with sequence 1000 and no payload.
        send(ip(6, tcp(1000, 0, 0x02, new byte[0])));
        byte[] synAck = out.poll(5, TimeUnit.SECONDS);
        // Byte 33 is the TCP flags byte (20 + 13); 0x12 means SYN and ACK, and the acknowledgement
        // at 28 must be 1000 + 1.
        assertEquals(0x12, synAck[33]);
        assertEquals(1001, DnsPacketCodec.u32(synAck, 28));
        byte[] query = query(0x4321, "localhost", 1);
        // The ack is the tunnel's sequence number (offset 24) plus one; flags 0x18 are PSH and
        // ACK; the payload gets the two-byte DNS-over-TCP length prefix, whose high byte is 0
        // because the query is shorter than 256 bytes.
        send(ip(6, tcp(1001, DnsPacketCodec.plus(DnsPacketCodec.u32(synAck, 24), 1), 0x18,
                cat(new byte[] {0, (byte) query.length}, query))));
        byte[] segment;
        // 40-byte segments are bare IP+TCP headers such as pure ACKs, so they are skipped until
        // one carries data.
        do segment = out.poll(10, TimeUnit.SECONDS); while (segment.length == 40);
        byte[] framed = Arrays.copyOfRange(segment, 40, segment.length);
        assertEquals(framed.length - 2, DnsPacketCodec.u16(framed, 0));
        assertEquals(0x4321, DnsPacketCodec.u16(framed, 2));
        assertArrayEquals(LOOPBACK, Arrays.copyOfRange(framed, framed.length - 4, framed.length));
    }

    @Test
    public void dohFailureAnswersServfailAndShowsTheFailureText() throws Exception {
        List<String> seen = new ArrayList<>();
        TurboDnsVpnService.Listener listener = (state, code, detail) -> seen.add(state + " " + detail);
        TurboDnsVpnService.addListener(listener);
        standIn.stop();
        byte[] reply = udpAnswer(7, "panel.example", 28);
        // Byte 31 is the second DNS flags byte (28 + 3); its low nibble is the RCODE, and 2 means
        // SERVFAIL.
        assertEquals(2, reply[31] & 0x0f);
        // Listener and toast updates are posted to the main looper, so it is idled before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        TurboDnsVpnService.removeListener(listener);
        String failure = "Turbo indispon\u00edvel neste momento \u00b7 conex\u00e3o normal mantida";
        assertEquals(failure, TurboDnsVpnService.getStatusText());
        // The listener must see exactly one event: state OFF with the failure text as detail.
        assertEquals(Collections.singletonList("OFF " + failure), seen);
        assertEquals("N\u00e3o foi poss\u00edvel estabelecer o DNS seguro do Turbo. A conex\u00e3o normal continua dispon\u00edvel.",
                ShadowToast.getTextOfLatestToast());
    }

    private byte[] udpAnswer(int id, String name, int type) throws InterruptedException {
        send(ip(17, udp(query(id, name, type))));
        return out.poll(10, TimeUnit.SECONDS);
    }

    private void send(byte[] packet) {
        tunnel.handle(packet, packet.length);
    }

    /**
     * Builds a DNS query: the id, flags 0x0100 (recursion desired), one question, then
     * length-prefixed labels, a zero root byte, the two-byte type and class 1. The names used are
     * ASCII, so a label's char count equals its byte count.
     */
    static byte[] query(int id, String name, int type) {
        ByteArrayOutputStream dns = new ByteArrayOutputStream();
        dns.writeBytes(new byte[] {(byte) (id >> 8), (byte) id, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : name.split("\\.")) {
            dns.write(label.length());
            dns.writeBytes(label.getBytes());
        }
        dns.writeBytes(new byte[] {0, 0, (byte) type, 0, 1});
        return dns.toByteArray();
    }

    static byte[] udp(byte[] dns) {
        // Source port 0x9c40 is 40000 and destination 53; the UDP length is 8 + the DNS length;
        // the checksum is left at 0.
        return cat(new byte[] {(byte) 0x9c, 0x40, 0, 53, (byte) ((dns.length + 8) >> 8), (byte) (dns.length + 8), 0, 0}, dns);
    }

    static byte[] tcp(long seq, long ack, int flags, byte[] data) {
        // Source port 0x9c41 (40001), data offset 0x50 meaning 20 header bytes, window 0xffff and
        // a zero checksum; seq and ack are written in afterwards.
        byte[] h = {(byte) 0x9c, 0x41, 0, 53, 0, 0, 0, 0, 0, 0, 0, 0, 0x50, (byte) flags, (byte) 0xff, (byte) 0xff, 0, 0, 0, 0};
        DnsPacketCodec.put32(h, 4, seq);
        DnsPacketCodec.put32(h, 8, ack);
        return cat(h, data);
    }

    static byte[] ip(int protocol, byte[] transport) {
        byte[] h = {0x45, 0, 0, 0, 0, 0, 0, 0, 64, (byte) protocol, 0, 0, 10, 88, 0, 1, 10, 88, 0, 2};
        DnsPacketCodec.put16(h, 2, 20 + transport.length);
        return cat(h, transport);
    }

    /**
     * Returns a new array holding a followed by b; neither input is changed.
     */
    static byte[] cat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
