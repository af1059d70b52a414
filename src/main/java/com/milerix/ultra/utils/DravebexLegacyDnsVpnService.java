/*
 * onStartCommand starts one worker thread for the requested mode. The worker establishes the
 * interface, reads packets, hands each DNS query to the lookup executor and writes a hand-built
 * IPv4/UDP reply. All state is static and volatile, shared by the service callbacks and the
 * worker. close resets that state, closes the interface and cancels pending lookups. A worker that
 * finds it is no longer the current one stops without reporting a failure.
 */
package com.milerix.ultra.utils;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.dravebex.ibox.network.DnsTaskScheduler;
import com.dravebex.ibox.network.LegacyEncryptedDns;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Turbo DNS below API 23, started by DravebexDnsVpnService with the extra "mode". Its worker
 * builds the VPN (DNS server and only route 10.88.0.2) and answers UDP queries to 10.88.0.2:53
 * through LegacyEncryptedDns, one at a time. Any failure goes to
 * DravebexDnsVpnService.legacyFailure, which turns the Turbo off. DravebexDnsVpnService reads the
 * static fields below by reflection.
 */
public final class DravebexLegacyDnsVpnService extends VpnService implements Runnable {
    private static volatile boolean running;
    private static volatile ParcelFileDescriptor vpnInterface;
    private static volatile int activeMode;
    /**
     * The current worker; run compares it with its own thread, so clearing or replacing it retires
     * the old worker.
     */
    private static volatile Thread worker;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra reads as mode 0.
        int mode = intent == null ? 0 : intent.getIntExtra("mode", 0);
        if (mode != 1 && mode != 2) {
            // An unknown mode stops the service only when nothing is running, so such a start
            // cannot tear down a live Turbo.
            if (!running) stopSelf();
            return START_NOT_STICKY;
        }
        if (running && activeMode == mode && vpnInterface != null) return START_NOT_STICKY;
        // Closing the old interface makes the old worker's blocked read fail. Because worker no
        // longer points at that thread, its catch stays silent.
        close();
        activeMode = mode;
        running = true;
        worker = new Thread(this, "ibox-turbo-legacy");
        worker.start();
        return START_NOT_STICKY;
    }

    @Override
    public void run() {
        Thread self = Thread.currentThread();
        // Copied once, so the whole run keeps the mode it was started for even if activeMode
        // changes later.
        int mode = activeMode;
        ScheduledThreadPoolExecutor queries = DnsTaskScheduler.createTimer("ibox-turbo-legacy-dns");
        try {
            Builder builder = new Builder().setSession("Turbo V" + mode)
                    .addAddress("10.88.0.1", 32).addDnsServer("10.88.0.2").addRoute("10.88.0.2", 32);
            LegacyEncryptedDns.configure(this, builder);
            ParcelFileDescriptor established = builder.establish();
            if (established == null) throw new IOException("VPN not established");
            vpnInterface = established;
            FileInputStream input = new FileInputStream(established.getFileDescriptor());
            FileOutputStream output = new FileOutputStream(established.getFileDescriptor());
            byte[] packet = new byte[32767];
            int length;
            while (worker == self && (length = input.read(packet)) >= 0) {
                // The system stays bound to an established VPN, so stopService alone would leave it
                // up: a stored mode changed by DravebexDnsVpnService.stop closes it here.
                if (DravebexTurboMode.getMode(this) != mode) {
                    close();
                    stopSelf();
                    return;
                }
                // Copied so the query keeps its bytes while the buffer is reused for the next
                // read.
                final byte[] request = Arrays.copyOf(packet, length);
                if (dnsQuery(request) < 0) continue;
                // Queries run one at a time off the reading thread; a failed one ends the worker.
                byte[] answer = queries.submit(() -> LegacyEncryptedDns.query(this, mode, payload(request))).get();
                output.write(reply(request, answer));
            }
        } catch (Exception failure) {
            // Only the current worker of a running service reports; a failure caused by close or
            // by a newer worker is ignored.
            if (worker == self && running) DravebexDnsVpnService.legacyFailure(this, mode, self);
        } finally {
            queries.shutdownNow();
        }
    }

    @Override
    public void onRevoke() {
        close();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    /**
     * Static, so it also clears state left by an earlier worker. The fields are reset before the
     * descriptor closes, so a worker woken by the close already sees it is no longer current.
     */
    private static void close() {
        running = false;
        activeMode = 0;
        worker = null;
        ParcelFileDescriptor current = vpnInterface;
        vpnInterface = null;
        if (current != null) {
            try { current.close(); } catch (IOException ignored) {}
        }
        LegacyEncryptedDns.cancelAll();
    }

    /** IP header length of an unfragmented IPv4 UDP packet to 10.88.0.2:53, else -1. */
    private static int dnsQuery(byte[] p) {
        // In order, the packet must be at least 40 bytes, IP version 4 and protocol 17 (UDP), with
        // no more-fragments flag and a zero fragment offset, sent to 10.88.0.2.
        if (p.length < 40 || (p[0] & 0xf0) != 0x40 || p[9] != 17 || (u16(p, 6) & 0x3fff) != 0
                || p[16] != 10 || p[17] != 88 || p[18] != 0 || p[19] != 2) return -1;
        int ihl = (p[0] & 0x0f) * 4;
        // The total length in bytes 2-3 must fit in the array and cover the header plus 20 bytes,
        // and the UDP destination port at ihl + 2 must be 53.
        if (ihl < 20 || u16(p, 2) > p.length || u16(p, 2) < ihl + 20 || u16(p, ihl + 2) != 53) return -1;
        return ihl;
    }

    private static byte[] payload(byte[] p) {
        // The DNS message runs from the end of the 8-byte UDP header to the IP total length, so
        // bytes past that length are left out; for example, ihl 20 and total length 60 give bytes
        // 28 to 59.
        return Arrays.copyOfRange(p, dnsQuery(p) + 8, u16(p, 2));
    }

    /** The answer as a UDP packet from 10.88.0.2:53 back to the asking socket (UDP checksum 0: none). */
    private static byte[] reply(byte[] request, byte[] dns) {
        int ihl = dnsQuery(request);
        // 28 bytes hold the 20-byte IPv4 header written below and the 8-byte UDP header at offset
        // 20.
        byte[] p = new byte[28 + dns.length];
        // 0x45 is version 4 with a 5-word (20-byte) header; identification, flags and fragment
        // offset stay 0.
        p[0] = 0x45;
        put16(p, 2, p.length);
        p[8] = 64;
        p[9] = 17;
        // Addresses are swapped, so the reply comes from the request's destination and goes to its
        // source.
        System.arraycopy(request, 16, p, 12, 4);
        System.arraycopy(request, 12, p, 16, 4);
        long sum = 0;
        // Sums the header's ten 16-bit words while the checksum field is still zero, then folds
        // carries back in. For example, a sum of 0x1A2B3 folds to 0xA2B4, and its complement
        // 0x5D4B is stored.
        for (int i = 0; i < 20; i += 2) sum += u16(p, i);
        while (sum >>> 16 != 0) sum = (sum & 0xffff) + (sum >>> 16);
        put16(p, 10, (int) ~sum);
        put16(p, 20, 53);
        // The destination port is the request's source port, read from the start of its UDP
        // header.
        put16(p, 22, u16(request, ihl));
        put16(p, 24, 8 + dns.length);
        System.arraycopy(dns, 0, p, 28, dns.length);
        return p;
    }

    private static int u16(byte[] data, int offset) {
        // Big-endian: the bytes 0x01 0xBB read as 443.
        return ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
    }

    private static void put16(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 8);
        data[offset + 1] = (byte) value;
    }
}
