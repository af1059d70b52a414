/*
 * snapshot reads each provider's URL and name once into Rows. It normalises the URL with endpoint
 * and keeps only names that pass validLabel. resolve and correctLabel normalise the incoming URL
 * the same way and look it up through uniqueName, so different spellings of one server match the
 * same rows.
 */
package site.dravebex.player;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Snapshot of provider endpoint and label pairs used to resolve provider names for URLs.
 *
 * <p>A URL is only resolved to a label when its normalised endpoint maps to a
 * single label.</p>
 */
public final class ProviderCatalog {
    /**
     * Never changes after construction; lookups scan it in order.
     */
    private final List<Row> rows;

    private ProviderCatalog(List<Row> rows) {
        this.rows = Collections.unmodifiableList(rows);
    }

    /**
     * Reads getUrl and getName by reflection, so any provider type with those two methods works.
     * Items without them, or whose calls throw, are skipped. It iterates a copy, so later changes
     * to the caller's list never change the snapshot.
     */
    public static ProviderCatalog snapshot(List<?> providers) {
        ArrayList<Row> copy = new ArrayList<Row>();
        if (providers != null) {
            for (Object provider : new ArrayList<Object>(providers)) {
                if (provider == null) continue;
                try {
                    Object rawUrl = provider.getClass().getMethod("getUrl").invoke(provider);
                    Object rawName = provider.getClass().getMethod("getName").invoke(provider);
                    String endpoint = endpoint(rawUrl == null ? null : rawUrl.toString());
                    String name = rawName == null ? "" : rawName.toString().trim();
                    // A row needs both a usable endpoint and a valid label; a provider that fails
                    // either is left out without notice.
                    if (endpoint.length() > 0 && validLabel(name)) copy.add(new Row(endpoint, name));
                } catch (Exception ignored) { }
            }
        }
        return new ProviderCatalog(copy);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    static String endpoint(String raw) {
        if (raw == null || raw.trim().length() == 0) return "";
        String value = raw.trim();
        // A bare host such as "example.com" is parsed as http.
        if (value.indexOf("://") < 0) value = "http://" + value;
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
            if (!"http".equals(scheme) && !"https".equals(scheme)) return "";
            String host = uri.getHost();
            if (host == null || host.length() == 0) return "";
            // A URL with user info, a query or a fragment gives "", so it never matches a row.
            if (uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) return "";
            int port = uri.getPort();
            if (port == -1) port = "https".equals(scheme) ? 443 : 80;
            if (port < 1 || port > 65535) return "";
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            return scheme + "://" + host.toLowerCase(Locale.US) + ":" + port + path;
        } catch (Exception invalid) {
            return "";
        }
    }

    private static boolean validLabel(String name) {
        // Rejects labels that look like a URL, host or path, so a URL is never stored as a
        // provider name.
        if (name.length() == 0 || name.contains("://") || name.contains(".") || name.contains("/")) return false;
        for (int index = 0; index < name.length(); index++) {
            // Control characters such as a tab or newline also reject the label.
            if (Character.isISOControl(name.charAt(index))) return false;
        }
        return true;
    }

    /**
     * Null when the endpoint is unparseable, unknown, or shared by rows with different labels.
     * Repeated rows with the same label still count as unique.
     */
    private String uniqueName(String rawUrl) {
        String endpoint = endpoint(rawUrl);
        if (endpoint.length() == 0) return null;
        String found = null;
        for (Row row : rows) {
            if (endpoint.equals(row.endpoint)) {
                // For example, two rows for one endpoint labelled "Alpha" and "Beta" give null,
                // while two rows both labelled "Alpha" give "Alpha".
                if (found != null && !found.equals(row.label)) return null;
                found = row.label;
            }
        }
        return found;
    }

    public String resolve(String rawUrl, long ownerId) {
        String name = uniqueName(rawUrl);
        // Without a unique name the result is "DRAVEBEX " followed by the owner id; for example,
        // owner 7 gives "DRAVEBEX 7".
        return name == null ? "DRAVEBEX " + ownerId : name;
    }

    /**
     * Swaps in the canonical label only when the given label already names some provider in the
     * catalog. Other labels, including custom ones, come back unchanged and untrimmed.
     */
    public String correctLabel(String label, String rawUrl) {
        if (label == null) return null;
        String trimmed = label.trim();
        String canonical = uniqueName(rawUrl);
        if (canonical == null) return label;
        for (Row row : rows) {
            // For example, the label " Alpha " for a URL whose unique name is "Beta" returns
            // "Beta" when some row is labelled "Alpha".
            if (row.label.equals(trimmed)) return canonical;
        }
        return label;
    }

    /**
     * The normalised endpoint and trimmed label of one provider.
     */
    private static final class Row {
        final String endpoint;
        final String label;

        Row(String endpoint, String label) {
            this.endpoint = endpoint;
            this.label = label;
        }
    }
}
