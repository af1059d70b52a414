/*
 * Splits a media source string into a trimmed URI, a MIME type and an ordered map of request
 * headers. Base headers are copied first, then any name=value pairs after a '|' in the source
 * override them, with names matched without regard to case. put checks every header, dropping null
 * or blank names and null values and rejecting line breaks. The MIME type is the explicit one when
 * it contains a '/', else it is guessed from the URI's extension.
 */
package com.dravebex.modern;

import androidx.media3.common.MimeTypes;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class DravebexMediaAddress {
    public final String uri;
    public final String mime;
    public final Map<String, String> headers;

    private DravebexMediaAddress(String uri, String mime, Map<String, String> headers) {
        this.uri = uri;
        this.mime = mime;
        this.headers = headers;
    }

    public static DravebexMediaAddress parse(
            String source, Map<String, String> baseHeaders, String explicitMime) {
        // Null, empty or whitespace-only sources are rejected with an exception.
        if (source == null || source.trim().isEmpty()) {
            throw new IllegalArgumentException("Missing media URI");
        }
        String address = source.trim();
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        if (baseHeaders != null) {
            for (Map.Entry<String, String> entry : baseHeaders.entrySet()) {
                // Base headers go through put, so they get the same checks and case-insensitive
                // merging as the ones inside the address.
                put(headers, entry.getKey(), entry.getValue());
            }
        }
        // Headers may follow the address after '|' as URL-encoded name=value pairs joined by '&'.
        int delimiter = address.indexOf('|');
        if (delimiter >= 0) {
            String options = address.substring(delimiter + 1);
            address = address.substring(0, delimiter);
            for (String encoded : options.split("&")) {
                int separator = encoded.indexOf('=');
                // Pairs with no '=' or an empty name (separator 0) are skipped. URLDecoder also
                // turns '+' into a space.
                if (separator <= 0) continue;
                try {
                    put(headers,
                            URLDecoder.decode(encoded.substring(0, separator), "UTF-8"),
                            URLDecoder.decode(encoded.substring(separator + 1), "UTF-8"));
                } catch (UnsupportedEncodingException error) {
                    // Every JVM supports UTF-8, so this branch is not expected to run.
                    throw new AssertionError(error);
                }
            }
        }
        // The MIME type is guessed from the address with the header suffix already removed.
        return new DravebexMediaAddress(address, mime(address, explicitMime), headers);
    }

    public static void put(Map<String, String> headers, String name, String value) {
        // Blank names and null values are dropped silently; an empty value is kept.
        if (name == null || name.trim().isEmpty() || value == null) return;
        // A CR or LF would split a header into extra lines, so these are rejected with an
        // exception instead of being stored.
        if (name.contains("\r") || name.contains("\n")
                || value.contains("\r") || value.contains("\n")) {
            throw new IllegalArgumentException("Invalid media header");
        }
        String existing = null;
        for (String key : headers.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                existing = key;
                break;
            }
        }
        // Removing the old key first makes the newest spelling win and moves the entry to the end,
        // e.g. an existing "user-agent" is replaced by "User-Agent".
        if (existing != null) headers.remove(existing);
        headers.put(name, value);
    }

    public static String mime(String source, String explicit) {
        if (explicit != null && explicit.contains("/")) return explicit;
        String value = source.split("[?#|]", 2)[0].toLowerCase(Locale.US);
        if (value.endsWith(".m3u8") || value.endsWith(".m3u")) {
            return MimeTypes.APPLICATION_M3U8;
        }
        if (value.endsWith(".mpd")) return MimeTypes.APPLICATION_MPD;
        if (value.endsWith(".ts")) return MimeTypes.VIDEO_MP2T;
        if (value.endsWith(".mp4") || value.endsWith(".m4v")) return MimeTypes.VIDEO_MP4;
        if (value.endsWith(".mkv")) return MimeTypes.VIDEO_MATROSKA;
        // null means the extension is not recognised.
        return null;
    }
}
