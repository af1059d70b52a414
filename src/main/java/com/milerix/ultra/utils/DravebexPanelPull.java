/*
 * Rewrites a device's stored playlist entries so that each one points at a server that accepts its
 * credentials. normalizeLocalAppInfo may first load the panel's rows for the model's MAC: it
 * scrapes the mac_users.php search page for edit ids, reads each users_edite.php form, and orders
 * the rows newest id first. A row with the entry's username then overrides the entry's URL, title
 * and credentials. resolvePlaylist builds a list of candidate base URLs, with the entry's own
 * first and then the directory entries whose titles overlap the entry's. On a worker thread capped
 * at 15 seconds it probes each through player_api.php and keeps the first active one, or else the
 * entry's own URL. The result is written back as a get.php playlist URL, plus a title that carries
 * the username when it came from the directory.
 */
package com.milerix.ultra.utils;

import com.milerix.ultra.models.AppInfoModel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import site.dravebex.player.PanelPublicDirectory;

public final class DravebexPanelPull {
    /**
     * Panel root. listUpdateIds and loadRow append page names directly to it, so it must end with
     * a slash.
     */
    private static final String BASE_URL = "https://panel.example/";

    private DravebexPanelPull() {
    }

    /**
     * Returns the get.php URL of the first candidate server that accepts the credentials. When
     * none does, or the probe times out, it returns the URL built from fallbackUrl.
     */
    public static String resolvePlaylistUrl(String fallbackUrl, String username, String password, String playlistTitle) throws Exception {
        return resolvePlaylist(fallbackUrl, username, password, playlistTitle).url;
    }

    /**
     * Runs the same resolution and returns the accepting server's directory title, or the trimmed
     * given title for the fallback. Each call probes again, so calling both this and
     * resolvePlaylistUrl does the work twice.
     */
    public static String resolvePlaylistTitle(String fallbackUrl, String username, String password, String playlistTitle) throws Exception {
        return resolvePlaylist(fallbackUrl, username, password, playlistTitle).title;
    }

    /**
     * Panel rows are optional. A blank MAC, a blank cookie or any error while loading leaves
     * panelRows null, and each entry is then resolved from the credentials in its own URL.
     */
    public static void normalizeLocalAppInfo(AppInfoModel appInfoModel) {
        try {
            if (appInfoModel == null || appInfoModel.getResult() == null) return;
            String currentMac = normalizeMac(safeModelMac(appInfoModel));
            List<Row> panelRows = null;
            if (!isBlank(currentMac)) {
                try {
                    String cookie = login();
                    if (!isBlank(cookie)) {
                        panelRows = loadRows(cookie, currentMac);
                        // Newest first, so that findPanelRowByUser, which returns the first
                        // username match, picks the row with the highest id.
                        sortRowsNewestFirst(panelRows);
                    }
                } catch (Throwable ignored) {
                }
            }
            // Entries are handled one after another, and each can wait up to 15 seconds on its
            // probe.
            for (int i = 0; i < appInfoModel.getResult().size(); i++) normalizeLocalUrlModel(appInfoModel.getResult().get(i), panelRows);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A panel row with the same username replaces the URL, title and both credentials. Without
     * such a row, the username and password come from the query of the entry's URL, and an entry
     * lacking either is left untouched. The name is set before the URL, so an error in between
     * leaves the URL as it was.
     */
    private static void normalizeLocalUrlModel(AppInfoModel.UrlModel urlModel, List<Row> panelRows) {
        if (urlModel == null) return;
        try {
            String sourceUrl = urlModel.getUrl();
            String sourceTitle = urlModel.getName();
            String username = queryValue(sourceUrl, "username");
            String password = queryValue(sourceUrl, "password");
            Row matched = findPanelRowByUser(panelRows, username);
            if (matched != null) {
                sourceUrl = matched.baseUrl;
                sourceTitle = matched.title;
                username = matched.username;
                password = matched.password;
            }
            if (isBlank(username) || isBlank(password)) return;
            ResolvedPlaylist resolved = resolvePlaylist(sourceUrl, username, password, sourceTitle);
            // Only a confirmed server's directory title counts; the fallback's title is the entry's own.
            urlModel.setName(playlistName(resolved.validated ? resolved.title : "", sourceTitle, username));
            urlModel.setUrl(resolved.url);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Usernames are compared trimmed and case-insensitively. A null list or a blank username
     * matches nothing.
     */
    private static Row findPanelRowByUser(List<Row> rows, String username) {
        if (rows == null || isBlank(username)) return null;
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (row != null && same(row.username, username)) return row;
        }
        return null;
    }

    private static ResolvedPlaylist resolvePlaylist(String fallbackUrl, String username, String password, String playlistTitle) throws Exception {
        String user = trim(username);
        if (isBlank(user)) user = queryValue(fallbackUrl, "username");
        String pass = trim(password);
        if (isBlank(pass)) pass = queryValue(fallbackUrl, "password");
        final String safeFallbackUrl = buildPlaylistUrlWithoutValidation(fallbackUrl, user, pass);
        final ResolvedPlaylist fallback = new ResolvedPlaylist();
        fallback.url = safeFallbackUrl;
        fallback.title = trim(playlistTitle);
        if (isBlank(user) || isBlank(pass)) return fallback;
        final String safeUser = user;
        final String safePass = pass;
        // The worker hands its result back through an AtomicReference, so a result written as the
        // join times out is still read whole. Until the worker writes, it holds the fallback.
        final AtomicReference<ResolvedPlaylist> out = new AtomicReference<ResolvedPlaylist>(fallback);
        // Probe candidate servers on a worker thread; give up after 15 seconds and keep the fallback.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    out.set(resolvePlaylistDirect(fallbackUrl, safeUser, safePass, playlistTitle, safeFallbackUrl));
                } catch (Throwable ignored) {
                    out.set(fallback);
                }
            }
        }, "DravebexDnsResolve");
        t.start();
        try {
            // A worker still probing after 15 seconds keeps running, but its later result is never
            // read, because out is read only once below. An interrupt is swallowed in the same
            // way.
            t.join(15000L);
        } catch (Throwable ignored) {
        }
        return out.get();
    }

    /**
     * Candidates are tried in list order, and the first whose player_api.php reports an active
     * account is returned with validated set. Each probe has 4.5-second connect and read timeouts,
     * so a few unreachable servers can outlast the 15-second join.
     */
    private static ResolvedPlaylist resolvePlaylistDirect(String fallbackUrl, String user, String pass, String playlistTitle, String safeFallbackUrl) throws Exception {
        List<DnsEntry> candidates = dnsCandidates(fallbackUrl, playlistTitle);
        for (int i = 0; i < candidates.size(); i++) {
            DnsEntry candidate = candidates.get(i);
            if (isXtreamActive(candidate.url, user, pass)) {
                ResolvedPlaylist resolved = new ResolvedPlaylist();
                resolved.url = buildPlaylistUrlWithoutValidation(candidate.url, user, pass);
                resolved.title = trim(candidate.title);
                resolved.validated = true;
                return resolved;
            }
        }
        ResolvedPlaylist fallback = new ResolvedPlaylist();
        fallback.url = safeFallbackUrl;
        fallback.title = trim(playlistTitle);
        return fallback;
    }

    public static String resolveServerUrl(String fallbackUrl, String username, String password, String playlistTitle) throws Exception {
        return normalizeBaseUrl(resolvePlaylistUrl(fallbackUrl, username, password, playlistTitle));
    }

    private static String buildPlaylistUrlWithoutValidation(String baseUrl, String username, String password) throws Exception {
        baseUrl = normalizeUrl(baseUrl);
        if (baseUrl.toLowerCase(Locale.US).indexOf("/get.php") >= 0) return baseUrl;
        return baseUrl + "/get.php?username=" + enc(username) + "&password=" + enc(password) + "&type=m3u_plus&output=ts";
    }

    /**
     * The fallback URL comes first, titled from the directory when its base URL is listed there.
     * Every directory entry whose title matches follows in directory order. A blank wanted title
     * adds no directory entries.
     */
    private static List<DnsEntry> dnsCandidates(String fallbackUrl, String playlistTitle) {
        LinkedHashSet<String> seen = new LinkedHashSet<String>();
        ArrayList<DnsEntry> out = new ArrayList<DnsEntry>();
        List<DnsEntry> panelDirectory = loadPanelDnsEntries();
        addDnsCandidate(out, seen, fallbackUrl, titleForUrl(panelDirectory, fallbackUrl));
        String wantedTitle = normalizeDnsTitle(playlistTitle);
        if (!isBlank(wantedTitle)) {
            for (int i = 0; i < panelDirectory.size(); i++) {
                DnsEntry e = panelDirectory.get(i);
                if (titleMatches(e.title, wantedTitle)) addDnsCandidate(out, seen, e.url, e.title);
            }
        }
        return out;
    }

    /**
     * The caller passes an already normalized, non-blank wanted title. Titles match when equal or
     * when either contains the other. Example: "Max TV (EU)" normalizes to "maxtv", which is
     * contained in a wanted "maxtvpremium". A blank directory title never matches.
     */
    private static boolean titleMatches(String dnsTitle, String wanted) {
        String normalized = normalizeDnsTitle(dnsTitle);
        return !isBlank(normalized) && (normalized.equals(wanted) || wanted.indexOf(normalized) >= 0 || normalized.indexOf(wanted) >= 0);
    }

    /**
     * The text from the first '(' onward is dropped only when '(' is not the first character, so
     * "(EU) Max" keeps both parts and becomes "eumax".
     */
    private static String normalizeDnsTitle(String value) {
        String t = trim(value).toLowerCase(Locale.US);
        int paren = t.indexOf('(');
        if (paren > 0) t = t.substring(0, paren);
        return t.replaceAll("[^a-z0-9]+", "");
    }

    private static boolean looksLikeDns(String dns) {
        String lower = trim(dns).toLowerCase(Locale.US);
        return lower.indexOf('.') > 0 && (startsWithHttp(lower) || lower.indexOf("://") < 0);
    }

    private static String stripTags(String value) {
        return trim(value).replaceAll("<[^>]+>", " ");
    }

    /**
     * The seen set is keyed on the normalized base URL, so URLs that differ only in path, query or
     * trailing slash count once, and the first title added is the one kept.
     */
    private static void addDnsCandidate(List<DnsEntry> out, Set<String> seen, String url, String title) {
        url = normalizeBaseUrl(url);
        if (isBlank(url) || "http://".equalsIgnoreCase(url) || "https://".equalsIgnoreCase(url)) return;
        if (seen.add(url)) {
            DnsEntry e = new DnsEntry();
            e.title = trim(title);
            e.url = url;
            out.add(e);
        }
    }

    /**
     * Normalized base URLs are compared case-insensitively. The first listed match wins, and an
     * unlisted URL gets an empty title.
     */
    private static String titleForUrl(List<DnsEntry> rows, String url) {
        String wanted = normalizeBaseUrl(url);
        for (int i = 0; i < rows.size(); i++) {
            DnsEntry row = rows.get(i);
            if (same(normalizeBaseUrl(row.url), wanted)) return row.title;
        }
        return "";
    }

    /**
     * A directory title gets the username appended. Otherwise the existing title is kept, and
     * "DRAVEBEX <user>" is used as the last resort.
     */
    private static String playlistName(String dnsTitle, String fallbackTitle, String username) {
        // Example: directory title "Max TV" and user "bob" give "Max TV (bob)".
        if (!isBlank(dnsTitle)) return trim(dnsTitle) + " (" + trim(username) + ")";
        if (!isBlank(fallbackTitle)) return trim(fallbackTitle);
        return "DRAVEBEX " + trim(username);
    }

    /**
     * This is used as a server's identity. normalizeUrl already reduces non-get.php URLs to
     * scheme, host and port, so these cuts mainly remove get.php and its query.
     */
    private static String normalizeBaseUrl(String url) {
        url = normalizeUrl(url);
        String lower = url.toLowerCase(Locale.US);
        int i = lower.indexOf("/get.php");
        if (i > 0) {
            url = url.substring(0, i);
            lower = url.toLowerCase(Locale.US);
        }
        i = lower.indexOf("/player_api.php");
        if (i > 0) url = url.substring(0, i);
        i = url.indexOf('?');
        if (i > 0) url = url.substring(0, i);
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    /**
     * A response counts as active only if, after removing spaces and line breaks and lowercasing,
     * it contains a "user_info" key together with "auth":1 or "status":"active". Because read also
     * returns error bodies, a non-2xx reply carrying these still passes. Any exception counts as
     * inactive.
     */
    private static boolean isXtreamActive(String dns, String username, String password) {
        try {
            String base = normalizeBaseUrl(dns);
            if (isBlank(base)) return false;
            String api = base + "/player_api.php?username=" + enc(username) + "&password=" + enc(password);
            String json = get(api, null, 4500);
            json = trim(json).replace(" ", "").replace("\n", "").replace("\r", "").toLowerCase(Locale.US);
            if (json.length() == 0 || json.indexOf("\"user_info\"") < 0) return false;
            if (json.indexOf("\"auth\":1") >= 0 || json.indexOf("\"status\":\"active\"") >= 0) return true;
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static String normalizeUrl(String url) {
        if (isBlank(url)) return "http://";
        url = trim(url);
        if (!startsWithHttp(url)) url = "http://" + url;
        try {
            URL u = new URL(url);
            String path = u.getPath();
            if (path != null && path.toLowerCase(Locale.US).indexOf("/get.php") >= 0) {
                String query = u.getQuery();
                if (query != null) return u.getProtocol() + "://" + u.getAuthority() + path + "?" + query;
                return url;
            }
            StringBuilder b = new StringBuilder();
            b.append(u.getProtocol()).append("://").append(u.getHost());
            if (u.getPort() > 0) b.append(':').append(u.getPort());
            return b.toString();
        } catch (Throwable ignored) {
            // When URL parsing fails, the same cuts as normalizeBaseUrl are made by hand on the
            // prefixed string.
            int i = url.toLowerCase(Locale.US).indexOf("/get.php");
            if (i > 0) url = url.substring(0, i);
            i = url.toLowerCase(Locale.US).indexOf("/player_api.php");
            if (i > 0) url = url.substring(0, i);
            i = url.indexOf('?');
            if (i > 0) url = url.substring(0, i);
            while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
            return url;
        }
    }

    /**
     * Case-insensitive. It throws on null, so callers pass strings that are trimmed or already
     * known to be non-blank.
     */
    private static boolean startsWithHttp(String value) {
        String v = value.toLowerCase(Locale.US);
        return v.startsWith("http://") || v.startsWith("https://");
    }

    public static boolean syncFromPanel(AppInfoModel appInfoModel, String preferredMac) {
        return false;
    }

    static boolean performSync(AppInfoModel appInfoModel, String preferredMac) {
        return false;
    }

    public static void deleteMatching(String mac, String id, String name, String url) {
    }

    static void performDeleteMatching(String mac, String id, String name, String url) {
    }

    public static void deleteAllForMac(String mac) {
    }

    private static List<String> macCandidates(String first, String second) {
        LinkedHashSet<String> out = new LinkedHashSet<String>();
        addCandidate(out, first);
        addCandidate(out, second);
        return new ArrayList<String>(out);
    }

    private static void addCandidate(Set<String> out, String value) {
        String mac = normalizeMac(value);
        if (!isBlank(mac)) out.add(mac);
    }

    /**
     * Only trims and lowercases. Separators are kept, so "AA-BB" and "aa:bb" stay distinct.
     */
    static String normalizeMac(String value) {
        return trim(value).toLowerCase(Locale.US);
    }

    /**
     * Guards against getMac_address throwing. Its value, even null, is passed on, and normalizeMac
     * turns null into "".
     */
    private static String safeModelMac(AppInfoModel appInfoModel) {
        try {
            return appInfoModel.getMac_address();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns the decoded, trimmed value of the first parameter whose decoded name equals name,
     * ignoring case. A missing parameter, a missing query or any parse error gives "". Example:
     * "h/get.php?UserName=a%40b" with name "username" yields "a@b", and a '+' in a value decodes
     * to a space.
     */
    private static String queryValue(String url, String name) {
        try {
            if (isBlank(url)) return "";
            URL u = new URL(startsWithHttp(url) ? url : "http://" + url);
            String q = u.getQuery();
            if (q == null) return "";
            String[] parts = q.split("&");
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                int eq = part.indexOf('=');
                String key = URLDecoder.decode(eq >= 0 ? part.substring(0, eq) : part, "UTF-8");
                if (name.equalsIgnoreCase(key)) {
                    String value = eq >= 0 ? part.substring(eq + 1) : "";
                    return URLDecoder.decode(value, "UTF-8").trim();
                }
            }
            return "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Each id from the search page is fetched on its own. A row is kept only if its own
     * mac_address field equals the wanted MAC and it has both credentials, which drops search hits
     * that belong to other MACs.
     */
    private static List<Row> loadRows(String cookie, String mac) throws Exception {
        ArrayList<Row> rows = new ArrayList<Row>();
        List<String> ids = listUpdateIds(cookie, mac);
        for (int i = 0; i < ids.size(); i++) {
            Row row = loadRow(cookie, ids.get(i));
            if (row != null && same(row.mac, mac) && !isBlank(row.username) && !isBlank(row.password)) rows.add(row);
        }
        return rows;
    }

    /**
     * Swap sort, descending by numeric id. Non-numeric ids count as 0 and sink to the end, and
     * rows with equal ids may change order.
     */
    private static void sortRowsNewestFirst(List<Row> rows) {
        for (int i = 0; i < rows.size(); i++) {
            for (int j = i + 1; j < rows.size(); j++) {
                if (idNumber(rows.get(j).id) > idNumber(rows.get(i).id)) {
                    Row temp = rows.get(i);
                    rows.set(i, rows.get(j));
                    rows.set(j, temp);
                }
            }
        }
    }

    private static long idNumber(String id) {
        try {
            return Long.parseLong(trim(id));
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * For each occurrence of the MAC in the lowercased page, it takes the enclosing "<tr" to
     * "</tr>" span and reads the first edit id in it. Without those tags it uses 1000 characters
     * before and 2000 after. Ids are kept in page order without duplicates, and a page without the
     * MAC yields an empty list.
     */
    static List<String> listUpdateIds(String cookie, String mac) throws Exception {
        ArrayList<String> ids = new ArrayList<String>();
        String html = get(BASE_URL + "mac_users.php?search=" + enc(mac), cookie);
        if (html == null) return ids;
        String lower = html.toLowerCase(Locale.US);
        String macLower = normalizeMac(mac).toLowerCase(Locale.US);
        int pos = 0;
        while (true) {
            int mac_i = lower.indexOf(macLower, pos);
            if (mac_i < 0) break;
            int start = lower.lastIndexOf("<tr", mac_i);
            int end = lower.indexOf("</tr>", mac_i);
            if (start < 0) start = Math.max(0, mac_i - 1000);
            if (end < 0) end = Math.min(lower.length(), mac_i + 2000);
            String id = parseUpdateId(lower.substring(start, end));
            if (!isBlank(id) && !ids.contains(id)) ids.add(id);
            // The search resumes after this hit, so a MAC shown twice in one row finds the same id
            // again, and that repeat is dropped.
            pos = mac_i + macLower.length();
        }
        return ids;
    }

    /**
     * Reads the digits right after the first users_edite.php?update= in the slice. Example:
     * "users_edite.php?update=42&x" gives "42", and a link with no digits gives "".
     */
    private static String parseUpdateId(String html) {
        String marker = "users_edite.php?update=";
        int i = html.indexOf(marker);
        if (i < 0) return "";
        i += marker.length();
        StringBuilder b = new StringBuilder();
        while (i < html.length()) {
            char c = html.charAt(i++);
            if (c < '0' || c > '9') break;
            b.append(c);
        }
        return b.toString();
    }

    /**
     * Builds the row from the edit form's input values, and missing inputs become "". The MAC is
     * not HTML-decoded. baseUrl is normalized, so it is either a full get.php URL or just scheme,
     * host and port.
     */
    private static Row loadRow(String cookie, String id) throws Exception {
        if (isBlank(id)) return null;
        String html = get(BASE_URL + "users_edite.php?update=" + enc(id), cookie);
        if (html == null) return null;
        Row row = new Row();
        row.id = id;
        row.mac = normalizeMac(fieldValue(html, "mac_address"));
        row.title = htmlDecode(fieldValue(html, "title"));
        row.baseUrl = normalizeUrl(htmlDecode(fieldValue(html, "url")));
        row.username = htmlDecode(fieldValue(html, "username")).trim();
        row.password = htmlDecode(fieldValue(html, "password")).trim();
        return row;
    }

    static void deleteById(String cookie, String id) {
    }

    /**
     * Raw list from the directory loader. dnsCandidates and titleForUrl read its elements as
     * DnsEntry.
     */
    private static List loadPanelDnsEntries() {
        return PanelPublicDirectory.load();
    }

    static String login() {
        return null;
    }

    private static String get(String url, String cookie) throws Exception {
        return get(url, cookie, 7000);
    }

    /**
     * Redirects are not followed, so a 3xx reply returns its own body rather than the target page.
     * timeoutMs applies separately to connect and to read, and the cookie header is sent only when
     * non-blank.
     */
    private static String get(String url, String cookie, int timeoutMs) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setUseCaches(false);
        c.setRequestMethod("GET");
        c.setRequestProperty("User-Agent", "smart-tv");
        if (!isBlank(cookie)) c.setRequestProperty("Cookie", cookie);
        String body = read(c);
        c.disconnect();
        return body;
    }

    private static String post(String url, String cookie, String body) {
        return null;
    }

    /**
     * Falls back to the error stream so that an HTTP error body is still returned. Lines are
     * joined with no separator, so the body's line breaks are lost.
     */
    private static String read(HttpURLConnection c) throws Exception {
        InputStream in;
        try {
            in = c.getInputStream();
        } catch (Throwable ignored) {
            in = c.getErrorStream();
        }
        if (in == null) return "";
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder b = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) b.append(line);
        r.close();
        return b.toString();
    }

    private static String cookies(HttpURLConnection c) {
        Map<String, List<String>> headers = c.getHeaderFields();
        if (headers == null) return "";
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() == null || !"set-cookie".equalsIgnoreCase(entry.getKey())) continue;
            List<String> values = entry.getValue();
            if (values == null) continue;
            for (int i = 0; i < values.size(); i++) {
                String value = values.get(i);
                if (isBlank(value)) continue;
                int semi = value.indexOf(';');
                if (semi > 0) value = value.substring(0, semi);
                if (b.length() > 0) b.append("; ");
                b.append(value);
            }
        }
        return b.toString();
    }

    /**
     * Finds the first input tag whose quoted name attribute equals name, ignoring case, and
     * returns its quoted value attribute still HTML-encoded. Name and value are matched
     * separately, so attribute order does not matter. A missing input or value gives "".
     */
    private static String fieldValue(String html, String name) {
        Pattern p = Pattern.compile("<input\\b[^>]*\\bname\\s*=\\s*['\"]" + Pattern.quote(name) + "['\"][^>]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher m = p.matcher(html);
        if (!m.find()) return "";
        String tag = m.group();
        Matcher vm = Pattern.compile("\\bvalue\\s*=\\s*(['\"])(.*?)\\1", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(tag);
        return vm.find() ? vm.group(2) : "";
    }

    /**
     * &amp; is replaced last so that "&amp;lt;" becomes "&lt;", not "<".
     */
    private static String htmlDecode(String value) {
        value = trim(value)
                .replace("&quot;", "\"")
                .replace("&#039;", "'")
                .replace("&#39;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&");
        // Decimal character references are then decoded, so "&#65;" becomes "A". Hexadecimal forms
        // such as "&#x41;" are left as they are.
        Matcher m = Pattern.compile("&#(\\d+);").matcher(value);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            try {
                // Numbers too large for int or beyond Unicode are left as written.
                int code = Integer.parseInt(m.group(1));
                m.appendReplacement(out, Matcher.quoteReplacement(new String(Character.toChars(code))));
            } catch (Throwable ignored) {
                m.appendReplacement(out, m.group());
            }
        }
        m.appendTail(out);
        return out.toString();
    }

    private static void setPrivateString(AppInfoModel appInfoModel, String name, String value) {
        try {
            Field f = AppInfoModel.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(appInfoModel, value);
        } catch (Throwable ignored) {
        }
    }

    private static void setPrivateBoolean(AppInfoModel appInfoModel, String name, boolean value) {
        try {
            Field f = AppInfoModel.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setBoolean(appInfoModel, value);
        } catch (Throwable ignored) {
        }
    }

    private static String form(String... pairs) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (b.length() > 0) b.append('&');
            b.append(enc(pairs[i])).append('=').append(enc(pairs[i + 1]));
        }
        return b.toString();
    }

    /**
     * UTF-8 form encoding with null treated as empty, so a space becomes '+' and '@' becomes %40.
     */
    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    /**
     * Null-safe, trimmed, case-insensitive equality, under which null equals any blank string.
     */
    private static boolean same(String a, String b) {
        return trim(a).equalsIgnoreCase(trim(b));
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * One panel entry as read from its edit form. loadRows keeps only rows whose mac matches and
     * whose username and password are non-blank.
     */
    private static final class Row {
        String id;
        String mac;
        String title;
        String baseUrl;
        String username;
        String password;
    }

    /**
     * validated is set only when a server's player_api.php accepted the credentials. In that case
     * title is that server's directory title; otherwise it is the caller's title.
     */
    private static final class ResolvedPlaylist {
        String url;
        String title;
        boolean validated;
    }

    /** A directory entry; public so that the directory loader in site.dravebex.player can build it. */
    public static final class DnsEntry {
        public String title;
        public String url;
    }
}
