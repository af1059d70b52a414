package iptv.m3u.parser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the iptv.m3u.parser library (no artifact of it is served): reads an #EXTM3U
 * playlist file. Each "#EXTINF:<duration> key="value" ...,<title>" line starts an entry; the next
 * line that is neither blank nor a comment is its URL. Other comment lines are skipped.
 */
public final class M3UToolSet {
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z0-9_-]+)=\"([^\"]*)\"");

    private M3UToolSet() {
    }

    public static M3UFile load(String path) throws IOException {
        M3UFile file = new M3UFile();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            M3UItem pending = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                if (line.isEmpty()) {
                    continue;
                }
                if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                    pending = info(line.substring(8));
                } else if (!line.startsWith("#") && pending != null) {
                    pending.setUrl(line);
                    file.getItems().add(pending);
                    pending = null;
                }
            }
        }
        return file;
    }

    private static M3UItem info(String text) {
        M3UItem item = new M3UItem();
        // The title follows the first comma outside a quoted attribute value.
        int comma = -1;
        boolean quoted = false;
        for (int i = 0; i < text.length() && comma < 0; i++) {
            char c = text.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                comma = i;
            }
        }
        String head = comma < 0 ? text : text.substring(0, comma);
        Matcher matcher = ATTRIBUTE.matcher(head);
        while (matcher.find()) {
            item.setAttribute(matcher.group(1), matcher.group(2).trim());
        }
        item.setName(comma < 0 ? "" : text.substring(comma + 1).trim());
        return item;
    }
}
