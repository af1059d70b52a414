/*
 * Stand-in for a DLNA/UPnP media renderer (a TV), for runs and tests on this machine. It listens
 * on 127.0.0.1 only: SSDP search answers on a UDP port (point DlnaClient at it with the system
 * properties dravebex.ssdp.address / dravebex.ssdp.port), its device description and the
 * AVTransport SOAP actions on an HTTP port. It keeps transport state, URI and position for each
 * action and fetches the URI it is given; "playing" means the clock runs over the fetched media
 * (duration read from an HLS playlist's #EXTINF lines or an MP4 'mvhd' box, else unknown).
 */
package com.dravebex.stubs.dlna;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DlnaRenderer implements AutoCloseable {
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";

    private final String name;
    private final String udn = "uuid:" + UUID.randomUUID();
    private final DatagramSocket ssdp;
    private final ServerSocket http;
    private volatile boolean closed;

    // Transport state, guarded by this.
    private String state = "NO_MEDIA_PRESENT";
    private String uri = "";
    private String metadata = "";
    private long duration = -1L;
    private long positionBase;
    private long playingSince = -1L;
    private boolean fetched;
    private boolean playRequested;
    private int fetchGeneration;

    public DlnaRenderer(String friendlyName) throws IOException {
        name = friendlyName;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // The renderer binds a unicast loopback port. It never joins the SSDP multicast group or
        // sends NOTIFY alive or byebye messages, so it is found only by an M-SEARCH sent straight
        // to ssdpPort().
        ssdp = new DatagramSocket(new InetSocketAddress(loopback, 0));
        http = new ServerSocket(0, 16, loopback);
        thread(new Runnable() { public void run() { answerSearches(); }});
        thread(new Runnable() { public void run() { serve(); }});
    }

    public int ssdpPort() {
        return ssdp.getLocalPort();
    }

    private String base() {
        return "http://127.0.0.1:" + http.getLocalPort();
    }

    @Override public void close() {
        closed = true;
        ssdp.close();
        try { http.close(); } catch (IOException ignored) { }
    }

    private static void thread(Runnable body) {
        Thread thread = new Thread(body, "dlna-renderer");
        thread.setDaemon(true);
        thread.start();
    }

    private void answerSearches() {
        byte[] buffer = new byte[4096];
        while (!closed) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                if (!text.startsWith("M-SEARCH") || !text.contains("ssdp:discover")) continue;
                Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(text);
                if (!st.find()) continue;
                String target = st.group(1);
                if (!target.equals("ssdp:all") && !target.equals("upnp:rootdevice")
                        && !target.equals(RENDERER) && !target.equals(AV_TRANSPORT)
                        && !target.equals(udn)) continue;
                // For ssdp:all, a UPnP device sends one reply per root device, UDN, device type
                // and service type, each with that concrete ST. Here one reply echoes ST:
                // ssdp:all, with a USN ending in ::ssdp:all, and MX is ignored.
                String reply = "HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: " + base() + "/description.xml\r\n"
                        + "SERVER: Java/1 UPnP/1.0 DlnaRenderer/1\r\n"
                        + "ST: " + target + "\r\n"
                        + "USN: " + udn + (target.equals(udn) ? "" : "::" + target) + "\r\n\r\n";
                byte[] bytes = reply.getBytes("UTF-8");
                ssdp.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
            } catch (IOException stopped) {
                if (closed) return;
            }
        }
    }

    private void serve() {
        while (!closed) {
            try {
                final Socket socket = http.accept();
                thread(new Runnable() { public void run() { handle(socket); }});
            } catch (IOException stopped) {
                if (closed) return;
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket client = socket) {
            client.setSoTimeout(10000);
            InputStream in = client.getInputStream();
            String head = readHead(in);
            String[] request = head.split("\r\n")[0].split(" ");
            Matcher length = Pattern.compile("(?im)^Content-Length:\\s*(\\d+)").matcher(head);
            // The body is read only by Content-Length. A chunked body is left unread, so the
            // action sees an empty body and fails the InstanceID check with fault 718.
            byte[] body = new byte[length.find() ? Integer.parseInt(length.group(1)) : 0];
            for (int read = 0; read < body.length; ) {
                int count = in.read(body, read, body.length - read);
                if (count < 0) throw new IOException("Short body");
                read += count;
            }
            OutputStream out = client.getOutputStream();
            // The SCPDURL and eventSubURL advertised in the description answer 404. There is no
            // service description and no GENA subscription, so no LastChange events are ever sent
            // and clients must poll.
            if (request.length >= 2 && "GET".equals(request[0])
                    && "/description.xml".equals(request[1])) {
                respond(out, 200, description());
            } else if (request.length >= 2 && "POST".equals(request[0])
                    && "/AVTransport/control".equals(request[1])) {
                Matcher action = Pattern.compile("(?im)^SOAPACTION:\\s*\"?[^#\"]*#(\\w+)\"?")
                        .matcher(head);
                soap(out, action.find() ? action.group(1) : "", new String(body, "UTF-8"));
            } else {
                respond(out, 404, "");
            }
        } catch (IOException ignored) { }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last = 0;
        while (last != 0x0d0a0d0a) {
            int value = in.read();
            if (value < 0) throw new IOException("Closed");
            head.write(value);
            last = (last << 8) | value;
            if (head.size() > 16384) throw new IOException("Head too large");
        }
        return head.toString("UTF-8");
    }

    private static void respond(OutputStream out, int code, String xml) throws IOException {
        byte[] bytes = xml.getBytes("UTF-8");
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : code == 404 ? " Not Found"
                : " Internal Server Error") + "\r\nContent-Type: text/xml; charset=\"utf-8\"\r\n"
                + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n")
                .getBytes("UTF-8"));
        out.write(bytes);
        out.flush();
    }

    /**
     * MediaRenderer:1 requires RenderingControl and ConnectionManager services, but only
     * AVTransport is listed here.
     */
    private String description() {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>" + RENDERER + "</deviceType>"
                + "<friendlyName>" + escape(name) + "</friendlyName>"
                + "<manufacturer>Stand-in</manufacturer><modelName>DlnaRenderer</modelName>"
                + "<UDN>" + udn + "</UDN><serviceList><service>"
                + "<serviceType>" + AV_TRANSPORT + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                + "<SCPDURL>/AVTransport/scpd.xml</SCPDURL>"
                + "<controlURL>/AVTransport/control</controlURL>"
                + "<eventSubURL>/AVTransport/event</eventSubURL>"
                + "</service></serviceList></device></root>";
    }

    private void soap(OutputStream out, String action, String body) throws IOException {
        String instance = argument(body, "InstanceID");
        String result;
        try {
            if (!"0".equals(instance)) throw new Fault(718, "Invalid InstanceID");
            result = perform(action, body);
        } catch (Fault fault) {
            respond(out, 500, envelope("<s:Fault><faultcode>s:Client</faultcode>"
                    + "<faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                    + "<errorCode>" + fault.code + "</errorCode>"
                    + "<errorDescription>" + fault.getMessage() + "</errorDescription>"
                    + "</UPnPError></detail></s:Fault>"));
            return;
        }
        respond(out, 200, envelope("<u:" + action + "Response xmlns:u=\"" + AV_TRANSPORT + "\">"
                + result + "</u:" + action + "Response>"));
    }

    private synchronized String perform(String action, String body) throws Fault {
        long now = System.nanoTime();
        if ("SetAVTransportURI".equals(action)) {
            String next = argument(body, "CurrentURI");
            if (next == null || !next.startsWith("http")) throw new Fault(716, "Resource not found");
            uri = next;
            String data = argument(body, "CurrentURIMetaData");
            metadata = data == null ? "" : data;
            duration = -1L;
            positionBase = 0L;
            playingSince = -1L;
            fetched = false;
            playRequested = false;
            state = "STOPPED";
            final int generation = ++fetchGeneration;
            final String source = uri;
            thread(new Runnable() { public void run() { fetch(generation, source); }});
            return "";
        }
        if ("Play".equals(action)) {
            if (uri.isEmpty()) throw new Fault(701, "Transition not available");
            if ("PLAYING".equals(state)) return "";
            playRequested = true;
            if (fetched) {
                state = "PLAYING";
                playingSince = now;
            } else {
                state = "TRANSITIONING";
            }
            return "";
        }
        if ("Pause".equals(action)) {
            if (!"PLAYING".equals(state) && !"TRANSITIONING".equals(state)) {
                throw new Fault(701, "Transition not available");
            }
            positionBase = position(now);
            playingSince = -1L;
            playRequested = false;
            state = "PAUSED_PLAYBACK";
            return "";
        }
        if ("Stop".equals(action)) {
            if (!uri.isEmpty()) state = "STOPPED";
            positionBase = 0L;
            playingSince = -1L;
            playRequested = false;
            return "";
        }
        if ("Seek".equals(action)) {
            String unit = argument(body, "Unit");
            long target = millis(argument(body, "Target"));
            if (!"REL_TIME".equals(unit) && !"ABS_TIME".equals(unit)) {
                throw new Fault(710, "Seek mode not supported");
            }
            if (uri.isEmpty() || !fetched || duration < 0L) {
                throw new Fault(701, "Transition not available");
            }
            if (target < 0L || target > duration) throw new Fault(711, "Illegal seek target");
            positionBase = target;
            if (playingSince >= 0L) playingSince = now;
            return "";
        }
        if ("GetTransportInfo".equals(action)) {
            settle(now);
            return "<CurrentTransportState>" + state + "</CurrentTransportState>"
                    + "<CurrentTransportStatus>OK</CurrentTransportStatus>"
                    + "<CurrentSpeed>1</CurrentSpeed>";
        }
        if ("GetPositionInfo".equals(action)) {
            settle(now);
            String known = uri.isEmpty() ? "0:00:00" : time(position(now));
            return "<Track>" + (uri.isEmpty() ? 0 : 1) + "</Track>"
                    + "<TrackDuration>" + (duration < 0L ? "NOT_IMPLEMENTED" : time(duration))
                    + "</TrackDuration><TrackMetaData>" + escape(metadata) + "</TrackMetaData>"
                    + "<TrackURI>" + escape(uri) + "</TrackURI>"
                    + "<RelTime>" + known + "</RelTime><AbsTime>" + known + "</AbsTime>"
                    + "<RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>";
        }
        if ("GetCurrentTransportActions".equals(action)) {
            settle(now);
            String seek = fetched && duration >= 0L ? ",Seek" : "";
            String actions = "PLAYING".equals(state) ? "Pause,Stop" + seek
                    : "PAUSED_PLAYBACK".equals(state) ? "Play,Stop" + seek
                    : "STOPPED".equals(state) ? "Play" + seek
                    : "TRANSITIONING".equals(state) ? "Pause,Stop" : "";
            return "<Actions>" + actions + "</Actions>";
        }
        // Required AVTransport:1 actions not handled above, such as GetMediaInfo,
        // GetDeviceCapabilities and GetTransportSettings, end here with fault 401. Play's Speed
        // argument is never read.
        throw new Fault(401, "Invalid Action");
    }

    /** Reaching the end of media with a known duration stops playback there. */
    private void settle(long now) {
        // The end is noticed only when a Get query calls this. Until then Pause, Seek and Play
        // still see PLAYING, so a Pause after the end succeeds with the position held at the
        // duration.
        if ("PLAYING".equals(state) && duration >= 0L && position(now) >= duration) {
            positionBase = 0L;
            playingSince = -1L;
            state = "STOPPED";
        }
    }

    private long position(long now) {
        long played = playingSince < 0L ? 0L : (now - playingSince) / 1000000L;
        long value = positionBase + played;
        return duration >= 0L ? Math.min(value, duration) : value;
    }

    /** GETs the media; when it arrives, a pending Play starts, and a failure stops. */
    private void fetch(int generation, String source) {
        long length = -1L;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Nothing is decoded, and for an HLS playlist its segments are never fetched. The
                // whole body is drained, but only about the first MiB is kept for reading the
                // duration.
                while ((count = in.read(buffer)) != -1) {
                    if (head.size() < 1 << 20) head.write(buffer, 0, count);
                }
                length = mediaDuration(head.toByteArray());
            } finally {
                connection.disconnect();
            }
        } catch (IOException failed) {
            synchronized (this) {
                if (generation != fetchGeneration) return;
                state = "STOPPED";
                playRequested = false;
                return;
            }
        }
        synchronized (this) {
            if (generation != fetchGeneration) return;
            fetched = true;
            duration = length;
            if (playRequested && "TRANSITIONING".equals(state)) {
                state = "PLAYING";
                playingSince = System.nanoTime();
            }
        }
    }

    /**
     * A duration is found only for a playlist with #EXT-X-ENDLIST or for an mvhd box within the
     * kept bytes. Otherwise it stays unknown, so Seek fails with 701 and playback never ends by
     * itself.
     */
    static long mediaDuration(byte[] media) throws IOException {
        String text = new String(media, 0, Math.min(media.length, 7), "ISO-8859-1");
        if (text.equals("#EXTM3U")) {
            String playlist = new String(media, "UTF-8");
            if (!playlist.contains("#EXT-X-ENDLIST")) return -1L;
            double seconds = 0;
            Matcher extinf = Pattern.compile("#EXTINF:([0-9.]+)").matcher(playlist);
            while (extinf.find()) seconds += Double.parseDouble(extinf.group(1));
            return Math.round(seconds * 1000);
        }
        for (int i = 4; i + 28 <= media.length; i++) {
            if (media[i] == 'm' && media[i + 1] == 'v' && media[i + 2] == 'h'
                    && media[i + 3] == 'd') {
                boolean wide = media[i + 4] == 1;
                int at = i + 8 + (wide ? 16 : 8);
                long timescale = number(media, at, 4);
                long units = number(media, at + 4, wide ? 8 : 4);
                return timescale <= 0 ? -1L : units * 1000L / timescale;
            }
        }
        return -1L;
    }

    private static long number(byte[] data, int at, int size) {
        long value = 0;
        for (int i = 0; i < size && at + i < data.length; i++) {
            value = (value << 8) | (data[at + i] & 0xff);
        }
        return value;
    }

    private static String envelope(String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body>" + content + "</s:Body></s:Envelope>";
    }

    private static String argument(String body, String name) {
        Matcher matcher = Pattern.compile("<" + name + "(?:\\s[^>]*)?>(.*?)</" + name + ">",
                Pattern.DOTALL).matcher(body);
        if (!matcher.find()) return null;
        return matcher.group(1).trim().replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String time(long ms) {
        long seconds = ms / 1000L;
        return String.format(Locale.US, "%d:%02d:%02d",
                seconds / 3600L, seconds / 60L % 60L, seconds % 60L);
    }

    private static long millis(String value) {
        Matcher matcher = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d{1,3}))?")
                .matcher(value == null ? "" : value.trim());
        if (!matcher.matches()) return -1L;
        long ms = (Long.parseLong(matcher.group(1)) * 3600L
                + Long.parseLong(matcher.group(2)) * 60L + Long.parseLong(matcher.group(3)))
                * 1000L;
        return matcher.group(4) == null ? ms : ms + Long.parseLong((matcher.group(4) + "00")
                .substring(0, 3));
    }

    private static final class Fault extends Exception {
        final int code;

        Fault(int code, String description) {
            super(description);
            this.code = code;
        }
    }
}
