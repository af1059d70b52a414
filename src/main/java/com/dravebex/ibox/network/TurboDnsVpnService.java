/*
 * Runs Turbo DNS as a VpnService whose tunnel carries only DNS traffic, driven by static state
 * shared between the static start/stop calls and the service instance. publish records state and
 * mode and tells listeners on the main thread. start publishes STARTING and starts the service.
 * onStartCommand continues only while that same start is still awaited: it establishes the
 * interface and starts a reader thread that feeds a Tunnel. The Tunnel answers UDP queries on a
 * four-thread pool and hands TCP segments to one DnsTcpSession per connection, which a 250 ms
 * timer advances. A failed lookup or read reaches service.fail on the main thread, which tears
 * everything down and publishes OFF.
 */
package com.dravebex.ibox.network;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Turbo DNS from API 23: a VPN for this app only whose DNS server and only route is 10.88.0.2.
 * Queries read from the tunnel are answered over DNS-over-HTTPS (LegacyEncryptedDns), UDP at once
 * and TCP through one DnsTcpSession per connection. When DoH or the tunnel fails, the VPN is
 * closed so the app falls back to its normal connection, and the failure text is shown.
 */
public final class TurboDnsVpnService extends VpnService {
    public enum State { OFF, STARTING, ACTIVE }

    /** Called on the main thread; code is the Turbo mode (0 when off), detail the status text. */
    public interface Listener { void onTurboState(State state, int code, String detail); }

    /**
     * Copy-on-write lets listeners be added or removed while publish iterates on the main thread.
     */
    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<Listener>();
    private static volatile State state = State.OFF;
    private static volatile int mode;
    /**
     * The instance that owns the current tunnel, or null. shutdown clears it and onStartCommand
     * sets it.
     */
    private static volatile TurboDnsVpnService running;

    private ParcelFileDescriptor vpnInterface;
    private Tunnel tunnel;

    /**
     * OFF always reports mode 0, whatever mode holds.
     */
    public static int getMode() { return state == State.OFF ? 0 : mode; }

    public static State getState() { return state; }

    public static String getStatusText() {
        if (state == State.ACTIVE) return "Turbo V" + mode + " ativo";
        if (state == State.STARTING) return "Ativando o Turbo V" + mode + "…";
        // The stored failure text appears only while OFF. start clears it before each attempt.
        String failure = LegacyEncryptedDns.getFailure();
        return failure != null ? failure : "Turbo desligado";
    }

    public static void addListener(Listener listener) { LISTENERS.addIfAbsent(listener); }

    public static void removeListener(Listener listener) { LISTENERS.remove(listener); }

    public static boolean start(Context context, int mode) {
        if (mode != 1 && mode != 2) return false;
        LegacyEncryptedDns.clearFailure();
        publish(State.STARTING, mode);
        // startService returns null when the service cannot be found. The state then goes back to
        // OFF and the call reports false.
        if (context.getApplicationContext().startService(
                new Intent(context, TurboDnsVpnService.class).putExtra("mode", mode)) != null) return true;
        publish(State.OFF, 0);
        return false;
    }

    public static void stop(Context context) {
        TurboDnsVpnService service = running;
        if (service != null) service.shutdown();
        // OFF is published before stopService. A start command still pending then sees it is no
        // longer awaited and exits, and onDestroy finds no ACTIVE state to publish again.
        publish(State.OFF, 0);
        context.getApplicationContext().stopService(new Intent(context, TurboDnsVpnService.class));
    }

    private static void publish(final State next, final int nextMode) {
        state = next;
        mode = nextMode;
        // The detail is computed right after the state changes, so it matches next. Listeners run
        // later with these captured values even if the state has moved on.
        final String detail = getStatusText();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                for (Listener listener : LISTENERS) listener.onTurboState(next, nextMode, detail);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent gives 0, which never equals a pending mode of 1 or 2, so such a command
        // only exits.
        int requested = intent == null ? 0 : intent.getIntExtra("mode", 0);
        // Only the start still awaited runs; a stop or another start since then wins.
        if (state != State.STARTING || mode != requested) {
            // A stale command leaves a tunnel this instance already runs untouched. Otherwise the
            // service stops itself.
            if (running != this) stopSelf();
            return START_NOT_STICKY;
        }
        // Any earlier tunnel is closed first. running is set afterwards because shutdown clears
        // it.
        shutdown();
        running = this;
        try {
            InetAddress dns = InetAddress.getByAddress(DnsPacketCodec.DNS_IP);
            Builder builder = new Builder().setSession("Turbo V" + requested)
                    .addAddress(InetAddress.getByAddress(new byte[] {10, 88, 0, 1}), 32)
                    .addDnsServer(dns).addRoute(dns, 32).setBlocking(true);
            LegacyEncryptedDns.configure(this, builder);
            vpnInterface = builder.establish();
        } catch (Exception refused) {
            // establish may return null, for example when VPN consent is missing or revoked. An
            // exception and a null both end in fail below.
            vpnInterface = null;
        }
        if (vpnInterface == null) {
            fail();
            return START_NOT_STICKY;
        }
        final FileOutputStream output = new FileOutputStream(vpnInterface.getFileDescriptor());
        final FileInputStream input = new FileInputStream(vpnInterface.getFileDescriptor());
        final Tunnel current = new Tunnel(this, requested, new DnsTcpSession.Writer() {
            @Override public void write(byte[] packet) throws IOException {
                // Answers come from resolver threads and from session code, so writes are
                // serialised to keep each packet whole.
                synchronized (output) { output.write(packet); }
            }
        });
        tunnel = current;
        Thread reader = new Thread(new Runnable() {
            @Override public void run() {
                // The buffer is reused for every read, so each packet is handled before the next
                // read overwrites it.
                byte[] buffer = new byte[DnsPacketCodec.MAX_DNS];
                try {
                    int length;
                    while ((length = input.read(buffer)) >= 0) current.handle(buffer, length);
                } catch (IOException ignored) {
                }
                // The loop ends at end of stream or when the descriptor is closed. After shutdown
                // the tunnel is already closed, so this reports nothing.
                current.failed();
            }
        }, "ibox-turbo-tunnel");
        // A daemon thread does not keep the process alive.
        reader.setDaemon(true);
        reader.start();
        // ACTIVE is published only after the interface exists and the reader is running.
        publish(State.ACTIVE, requested);
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // The system calls onRevoke when the VPN permission is taken away, so the tunnel is
        // dropped and OFF published.
        shutdown();
        publish(State.OFF, 0);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Only the owning instance tears down. OFF is published only from ACTIVE, so a newer
        // start's STARTING is not overwritten.
        if (running == this) {
            shutdown();
            if (state == State.ACTIVE) publish(State.OFF, 0);
        }
        super.onDestroy();
    }

    private void fail() {
        LegacyEncryptedDns.showFailure(this);
        shutdown();
        publish(State.OFF, 0);
        stopSelf();
    }

    /**
     * synchronized because it is called on the main thread and from whatever thread calls stop. A
     * second call finds everything already null.
     */
    private synchronized void shutdown() {
        if (tunnel != null) tunnel.close();
        tunnel = null;
        if (vpnInterface != null) {
            try { vpnInterface.close(); } catch (IOException ignored) {}
        }
        vpnInterface = null;
        LegacyEncryptedDns.cancelAll();
        if (running == this) running = null;
    }

    /** One established tunnel: the packets read from it and the answers written back. */
    static final class Tunnel {
        private final TurboDnsVpnService service;
        private final int mode;
        private final DnsTcpSession.Writer out;
        /**
         * Concurrent because the reader thread adds sessions while the timer thread iterates and
         * removes them.
         */
        private final Map<String, DnsTcpSession> sessions = new ConcurrentHashMap<String, DnsTcpSession>();
        /**
         * At most four lookups run at once; further queries wait in the pool's queue.
         */
        private final ExecutorService resolvers = Executors.newFixedThreadPool(4);
        private final ScheduledThreadPoolExecutor timer = DnsTaskScheduler.createTimer("ibox-turbo-tcp");
        private final SecureRandom sequences = new SecureRandom();
        private volatile boolean closed;

        Tunnel(TurboDnsVpnService service, int mode, DnsTcpSession.Writer out) {
            this.service = service;
            this.mode = mode;
            this.out = out;
            // Every 250 ms, tick passes the current time to each session and drops the ones that
            // have closed.
            timer.scheduleWithFixedDelay(new Runnable() {
                @Override public void run() { tick(); }
            }, 250L, 250L, TimeUnit.MILLISECONDS);
        }

        void handle(byte[] packet, int length) {
            final DnsPacketCodec.Packet request = DnsPacketCodec.parse(packet, length);
            // Packets that cannot be parsed, or that arrive after close, are dropped without an
            // answer.
            if (request == null || closed) return;
            // IP protocol 6 is TCP. Every other protocol goes down the UDP path, which validQuery
            // filters.
            if (request.protocol == 6) {
                tcp(request);
                return;
            }
            if (!DnsPacketCodec.validQuery(request.payload)) return;
            execute(new Runnable() {
                @Override public void run() {
                    try {
                        // resolve never throws, so each valid UDP query gets a reply unless the
                        // write itself fails.
                        out.write(DnsPacketCodec.udpResponse(request, resolve(request.payload)));
                    } catch (IOException ignored) {
                    }
                }
            });
        }

        private void tcp(DnsPacketCodec.Packet segment) {
            String key = segment.key();
            DnsTcpSession session = sessions.get(key);
            try {
                if (session != null && session.isOpen()) {
                    session.receive(segment, now());
                } else if ((segment.flags & 0x12) == 0x02) {
                    // Only a bare SYN opens a connection.
                    sessions.put(key, new DnsTcpSession(segment, sequences.nextInt() & 0xffffffffL, now(), out,
                            new DnsTcpSession.Resolver() {
                                @Override public void resolve(final byte[] query, final DnsTcpSession.Reply reply) {
                                    execute(new Runnable() {
                                        @Override public void run() { reply.complete(Tunnel.this.resolve(query)); }
                                    });
                                }
                            }));
                }
            } catch (IOException broken) {
                // A session whose receive failed is closed here; the next tick removes it from the
                // map.
                if (session != null) session.close();
            }
        }

        private byte[] resolve(byte[] query) {
            try {
                return LegacyEncryptedDns.query(service, mode, query);
            } catch (IOException unavailable) {
                // One failed lookup ends the whole tunnel, yet this query still gets
                // DnsPacketCodec.failure(query) as its answer.
                failed();
                return DnsPacketCodec.failure(query);
            }
        }

        private void execute(Runnable task) {
            // After close the pool rejects new work, and those tasks are dropped.
            try { resolvers.execute(task); } catch (RejectedExecutionException ignored) {}
        }

        private void tick() {
            for (Map.Entry<String, DnsTcpSession> entry : sessions.entrySet()) {
                try { entry.getValue().tick(now()); } catch (IOException broken) { entry.getValue().close(); }
                // ConcurrentHashMap allows removal while its entry set is being iterated.
                if (!entry.getValue().isOpen()) sessions.remove(entry.getKey());
            }
        }

        /** A failure of an open tunnel ends the service; a closed tunnel reports nothing. */
        void failed() {
            // The first check avoids a post once closed. The check on the main thread catches a
            // close that happened in between.
            if (closed) return;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    if (closed) return;
                    close();
                    service.fail();
                }
            });
        }

        void close() {
            closed = true;
            // shutdownNow also interrupts lookups in progress. The interface itself is closed by
            // the service's shutdown, not here.
            timer.shutdownNow();
            resolvers.shutdownNow();
            for (DnsTcpSession session : sessions.values()) session.close();
            sessions.clear();
        }

        /**
         * nanoTime gives a monotonic clock, so session timing ignores wall-clock changes.
         */
        private static long now() { return System.nanoTime() / 1000000L; }
    }
}
