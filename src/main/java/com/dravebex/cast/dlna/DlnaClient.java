/*
 * Talks UPnP AVTransport to DLNA renderers. discover multicasts an SSDP search and turns each
 * answering LOCATION into a Device by fetching its description and scanning it with regular
 * expressions. A DlnaClient then posts SOAP actions to that device's control URL, and every public
 * command goes through action. XML is handled by small regex helpers (block, element, escape,
 * unescape) instead of a parser. time and millis convert between milliseconds and H:MM:SS.
 */
package com.dravebex.cast.dlna;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UPnP AVTransport client for DLNA renderers: SSDP search, the device description and the SOAP
 * actions the cast session sends. Every call except the constructor and close() does network
 * I/O and must run off the main thread.
 */
public final class DlnaClient {
    /**
     * This service type is used as the search target, in the SOAPACTION header and as the action
     * namespace.
     */
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    /**
     * The SSDP target can be pointed elsewhere by system properties. The standard multicast group
     * 239.255.255.250:1900 is the default.
     */
    static final String SSDP_ADDRESS_PROPERTY = "dravebex.ssdp.address";
    static final String SSDP_PORT_PROPERTY = "dravebex.ssdp.port";

    private final Device device;
    /**
     * The field is volatile, so a close() on one thread is seen by actions already queued on
     * another.
     */
    private volatile boolean closed;

    public DlnaClient(Device target) {
        device = target;
    }

    public static final class Device {
        final String name;
        /**
         * udn falls back to the description location when the document has no UDN. discover uses
         * it to drop duplicates.
         */
        final String udn;
        /**
         * An absolute URL, resolved against URLBase or the description URL.
         */
        final String controlUrl;

        Device(String name, String udn, String controlUrl) {
            this.name = name;
            this.udn = udn;
            this.controlUrl = controlUrl;
        }

        public String getName() {
            return name;
        }
    }

    /** Times in milliseconds, -1 when the renderer does not report them. */
    public static final class Position {
        public final long position;
        public final long duration;
        public final String uri;

        public Position(long position, long duration, String uri) {
            this.position = position;
            this.duration = duration;
            this.uri = uri == null ? "" : uri;
        }
    }

    /**
     * Sends the M-SEARCH for AVTransport renderers and collects the answers for timeoutMs. Each
     * answer's description is fetched; devices without an AVTransport service are left out, and
     * a device answering twice is listed once.
     */
    public static List<Device> discover(int timeoutMs) throws Exception {
        InetAddress target = InetAddress.getByName(
                System.getProperty(SSDP_ADDRESS_PROPERTY, "239.255.255.250"));
        int port = Integer.parseInt(System.getProperty(SSDP_PORT_PROPERTY, "1900"));
        // The HOST header always names the standard group, even when the target address or port is
        // overridden by the properties.
        byte[] search = ("M-SEARCH * HTTP/1.1\r\n"
                + "HOST: 239.255.255.250:1900\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 3\r\n"
                + "ST: " + AV_TRANSPORT + "\r\n\r\n").getBytes("UTF-8");
        List<Device> devices = new ArrayList<Device>();
        Set<String> locations = new HashSet<String>();
        Set<String> udns = new HashSet<String>();
        // One deadline bounds the receive loop. Description fetches run inside the loop, so each
        // fetch delays reading further answers.
        long deadline = System.currentTimeMillis() + timeoutMs;
        try (MulticastSocket socket = new MulticastSocket()) {
            // A time-to-live of 4 bounds how many router hops the search may cross.
            socket.setTimeToLive(4);
            // UDP may drop a datagram, so the search goes out twice.
            for (int i = 0; i < 2; i++) {
                socket.send(new DatagramPacket(search, search.length, target, port));
            }
            byte[] buffer = new byte[8192];
            while (true) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0L) break;
                // The timeout is clamped to at least 1 because a socket timeout of 0 means wait
                // forever.
                socket.setSoTimeout((int) Math.max(1L, remaining));
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException done) {
                    break;
                }
                String text = new String(answer.getData(), 0, answer.getLength(), "UTF-8");
                // Only 200 search responses count; any other datagram is skipped.
                if (!text.startsWith("HTTP/1.1 200")) continue;
                String location = header(text, "LOCATION");
                // Repeated locations are skipped before any fetch. The udns set below catches one
                // device answering from two locations.
                if (location == null || !locations.add(location)) continue;
                try {
                    // The fetch timeout is the remaining time clamped to 1000–4000 ms. For
                    // example, 2500 gives 2500, 300 gives 1000 and 9000 gives 4000.
                    Device device = describe(location,
                            (int) Math.min(4000L, Math.max(1000L, remaining)));
                    if (device != null && udns.add(device.udn)) devices.add(device);
                } catch (IOException unreachable) { }
            }
        }
        return devices;
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static Device describe(String location, int timeoutMs) throws IOException {
        URL url = new URL(location);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        try {
            // A non-200 description is treated as no device, not as an error.
            if (connection.getResponseCode() != 200) return null;
            String xml = read(connection.getInputStream());
            String base = element(xml, "URLBase");
            // An absent or empty URLBase makes relative control URLs resolve against the
            // description URL.
            URL root = base == null || base.isEmpty() ? url : new URL(base);
            Matcher services = block("service").matcher(xml);
            // The first AVTransport service of any version wins. friendlyName and UDN are the
            // first ones in the whole document.
            while (services.find()) {
                String service = services.group(1);
                String type = element(service, "serviceType");
                String control = element(service, "controlURL");
                if (type == null || control == null
                        || !type.startsWith("urn:schemas-upnp-org:service:AVTransport:")) continue;
                String name = element(xml, "friendlyName");
                String udn = element(xml, "UDN");
                return new Device(name == null || name.isEmpty() ? url.getHost() : name,
                        udn == null ? location : udn, new URL(root, control).toString());
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }

    public void setMedia(String uri, String mime, String title, boolean live) throws Exception {
        // Live content is announced without range seeking (DLNA.ORG_OP=00).
        String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\">"
                + "<dc:title>" + escape(title) + "</dc:title>"
                + "<upnp:class>object.item.videoItem</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + escape(mime) + ":"
                + (live ? "DLNA.ORG_OP=00" : "DLNA.ORG_OP=01") + "\">" + escape(uri) + "</res>"
                + "</item></DIDL-Lite>";
        // The DIDL is escaped a second time because it travels as the text of CurrentURIMetaData.
        // A title "A&B" becomes "A&amp;B" inside the DIDL and "A&amp;amp;B" on the wire.
        action("SetAVTransportURI", "<CurrentURI>" + escape(uri) + "</CurrentURI>"
                + "<CurrentURIMetaData>" + escape(didl) + "</CurrentURIMetaData>");
    }

    public void play() throws Exception {
        action("Play", "<Speed>1</Speed>");
    }

    public void pause() throws Exception {
        action("Pause", "");
    }

    public void stop() throws Exception {
        action("Stop", "");
    }

    public void seek(long ms) throws Exception {
        // For example, 90500 ms becomes "0:01:30", since time drops the fraction.
        action("Seek", "<Unit>REL_TIME</Unit><Target>" + time(ms) + "</Target>");
    }

    public String getTransportState() throws Exception {
        String state = element(action("GetTransportInfo", ""), "CurrentTransportState");
        // A missing or empty state throws rather than returning null or "".
        if (state == null || state.isEmpty()) throw new IOException("No transport state");
        return state;
    }

    public Position getPositionSnapshot() throws Exception {
        String reply = action("GetPositionInfo", "");
        // Missing elements give -1 through millis(null), and a missing TrackURI becomes "" in
        // Position.
        return new Position(millis(element(reply, "RelTime")),
                millis(element(reply, "TrackDuration")), element(reply, "TrackURI"));
    }

    public long getPositionMs() throws Exception {
        return getPositionSnapshot().position;
    }

    /** The renderer's action tokens in lower case, e.g. "play", "pause", "seek". */
    public Set<String> getCurrentTransportActions() throws Exception {
        String actions = element(action("GetCurrentTransportActions", ""), "Actions");
        // A LinkedHashSet keeps the renderer's order and drops repeated tokens. An absent Actions
        // element gives an empty set.
        Set<String> result = new LinkedHashSet<String>();
        if (actions == null) return result;
        for (String token : actions.split(",")) {
            String value = token.trim().toLowerCase(Locale.US);
            if (!value.isEmpty()) result.add(value);
        }
        return result;
    }

    /** No network: later calls fail. */
    public void close() {
        // Only the flag is set, so a request already in flight still finishes.
        closed = true;
    }

    /** Sends one AVTransport action and returns the response body. A SOAP fault throws. */
    private String action(String name, String arguments) throws IOException {
        if (closed) throw new IOException("DLNA client closed");
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + name + " xmlns:u=\"" + AV_TRANSPORT + "\"><InstanceID>0</InstanceID>"
                + arguments + "</u:" + name + "></s:Body></s:Envelope>";
        byte[] bytes = body.getBytes("UTF-8");
        HttpURLConnection connection =
                (HttpURLConnection) new URL(device.controlUrl).openConnection();
        // Each action may take up to 5 s to connect and 8 s to read.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(8000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        connection.setRequestProperty("SOAPACTION", "\"" + AV_TRANSPORT + "#" + name + "\"");
        // A fixed length sends Content-Length instead of chunked encoding.
        connection.setFixedLengthStreamingMode(bytes.length);
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int code = connection.getResponseCode();
            // A SOAP fault arrives as a non-200 response. Its errorCode is added to the message
            // when the error body has one, as in "Seek failed: HTTP 500, UPnP error …".
            if (code != 200) {
                InputStream error = connection.getErrorStream();
                // getErrorStream can be null, and then only the HTTP code is reported.
                String fault = error == null ? null : element(read(error), "errorCode");
                throw new IOException(name + " failed: HTTP " + code
                        + (fault == null ? "" : ", UPnP error " + fault));
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream input) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                // The limit is checked after each chunk, so a body throws once it passes 1,048,576
                // bytes.
                if (out.size() > 1 << 20) throw new IOException("Response too large");
            }
            return out.toString("UTF-8");
        }
    }

    private static Pattern block(String name) {
        // The pattern accepts an optional namespace prefix and attributes, and matches the
        // shortest content up to a closing tag with the same local name. DOTALL lets that content
        // span lines.
        return Pattern.compile("<(?:[\\w-]+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:[\\w-]+:)?"
                + name + "\\s*>", Pattern.DOTALL);
    }

    /** Text of the first element with this local name, unescaped; "" when empty, null when absent. */
    private static String element(String xml, String name) {
        Matcher matcher = block(name).matcher(xml);
        if (matcher.find()) return unescape(matcher.group(1).trim());
        // A self-closing element such as "<Actions/>" counts as present and empty.
        if (Pattern.compile("<(?:[\\w-]+:)?" + name + "(?:\\s[^>]*)?/>").matcher(xml).find()) {
            return "";
        }
        return null;
    }

    private static String escape(String text) {
        if (text == null) return "";
        // "&" is replaced first so the entities added afterwards are not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static String unescape(String text) {
        // CDATA is unwrapped only when it makes up the whole trimmed value, and its content is
        // returned without entity decoding.
        if (text.startsWith("<![CDATA[") && text.endsWith("]]>")) {
            return text.substring(9, text.length() - 3);
        }
        Matcher matcher = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos);")
                .matcher(text);
        StringBuffer out = new StringBuffer();
        // Decoding takes one pass, so "&amp;lt;" becomes "&lt;", not "<". Numeric forms such as
        // "&#65;" become "A".
        while (matcher.find()) {
            String entity = matcher.group(1);
            String value = entity.equals("amp") ? "&" : entity.equals("lt") ? "<"
                    : entity.equals("gt") ? ">" : entity.equals("quot") ? "\""
                    : entity.equals("apos") ? "'"
                    : new String(Character.toChars(entity.startsWith("#x")
                            ? Integer.parseInt(entity.substring(2), 16)
                            : Integer.parseInt(entity.substring(1))));
            // quoteReplacement keeps a "$" or "\" in the decoded text from being read as a group
            // reference.
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** H:MM:SS, the REL_TIME form. */
    static String time(long ms) {
        // Negative input becomes 0, and the sub-second part is dropped. For example, 3725999 ms is
        // 3725 s, giving "1:02:05". Hours are not capped at two digits.
        long seconds = Math.max(0L, ms) / 1000L;
        return String.format(Locale.US, "%d:%02d:%02d",
                seconds / 3600L, seconds / 60L % 60L, seconds % 60L);
    }

    /** Parses H+:MM:SS[.F+] to ms; anything else (e.g. NOT_IMPLEMENTED) gives -1. */
    static long millis(String value) {
        if (value == null) return -1L;
        Matcher matcher = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d+))?")
                .matcher(value.trim());
        if (!matcher.matches()) return -1L;
        long ms = (Long.parseLong(matcher.group(1)) * 3600L
                + Long.parseLong(matcher.group(2)) * 60L
                + Long.parseLong(matcher.group(3))) * 1000L;
        String fraction = matcher.group(4);
        if (fraction != null) {
            // The fraction is padded or cut to three digits. ".5" gives 500 ms and ".1234" gives
            // 123 ms, so "0:01:30.5" is 90500.
            ms += Long.parseLong((fraction + "00").substring(0, 3));
        }
        return ms;
    }
}
