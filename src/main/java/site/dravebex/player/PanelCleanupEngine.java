/*
 * Removes every remote playlist tied to one device and records progress in a journal, so a
 * finished cleanup is not repeated for the same installation. run normalizes the device address
 * and consults the journal. It then lists the remote rows, marks the journal pending and deletes
 * rows one at a time, re-listing after each delete to confirm that the row is gone. Every listing
 * passes through checked, which rejects incomplete or foreign data. Control.check is called
 * between steps so the caller can abort the run by throwing, and the journal is marked done only
 * after a fresh listing comes back empty.
 */
package site.dravebex.player;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class PanelCleanupEngine {
    private static final int MAX_ID_LENGTH = 1024;

    private PanelCleanupEngine() {
    }

    /**
     * Accepts 1 to 1024 characters with no ISO control characters; null fails.
     */
    public static boolean validPlaylistId(String id) {
        if (id == null || id.length() < 1 || id.length() > MAX_ID_LENGTH) {
            return false;
        }
        for (int i = 0; i < id.length(); i++) {
            if (Character.isISOControl(id.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Trims and lowercases, then accepts 5 to 16 hex pairs joined all by colons or all by hyphens,
     * or 10 to 32 bare hex digits of even length; anything else, including null, yields "".
     * Example: " AA:BB:CC:DD:EE " becomes "aa:bb:cc:dd:ee", while "aabbccddeef" (11 digits) or
     * "aa:bb-cc:dd:ee" yields "". Separators are kept, so colon and hyphen forms of one address
     * compare unequal.
     */
    public static String normalizeMac(String value) {
        if (value == null) {
            return "";
        }
        String mac = value.trim().toLowerCase(Locale.US);
        return mac.matches("[0-9a-f]{2}(?::[0-9a-f]{2}){4,15}")
                || mac.matches("[0-9a-f]{2}(?:-[0-9a-f]{2}){4,15}")
                || (mac.matches("[0-9a-f]{10,32}") && mac.length() % 2 == 0) ? mac : "";
    }

    /**
     * Returns the same snapshot only if it is complete, carries this exact address, has a row
     * list, and every row is non-null, belongs to the address, has a valid id and is not a
     * duplicate id; otherwise throws IOException.
     */
    private static Snapshot checked(Snapshot snapshot, String mac)
            throws IOException {
        if (snapshot == null || !snapshot.complete || !mac.equals(snapshot.mac) || snapshot.rows == null) {
            throw new IOException("A lista completa deste aparelho ainda não foi confirmada.");
        }
        Set<String> ids = new HashSet<>();
        for (Row row : snapshot.rows) {
            if (row == null || !mac.equals(row.mac) || !validPlaylistId(row.id) || !ids.add(row.id)) {
                throw new IOException("A lista recebida não corresponde integralmente a este aparelho.");
            }
        }
        return snapshot;
    }

    /**
     * Linear scan; relies on checked having ensured no null rows.
     */
    private static boolean contains(Snapshot snapshot, String id) {
        for (Row row : snapshot.rows) {
            if (row.id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns how many rows this call confirmed removed, or 0 when the journal already says done
     * for this installation; every other outcome is an IOException or whatever Journal, Remote or
     * Control throws.
     */
    public static int run(
            String installation,
            String rawMac,
            Journal journal,
            Remote remote,
            Control control
    ) throws Exception {
        String mac = normalizeMac(rawMac);
        if (installation == null || installation.length() == 0 || mac.length() == 0) {
            throw new IOException("Não foi possível confirmar a identidade deste aparelho.");
        }
        control.check();
        Entry entry = journal.read();
        // An entry for another installation is ignored here and overwritten by the pending save
        // below.
        if (entry != null && installation.equals(entry.installation)) {
            if (!mac.equals(entry.mac)) {
                throw new IOException("A identificação do aparelho mudou. Tente abrir novamente.");
            }
            if (entry.done) {
                return 0;
            }
        }
        Snapshot snapshot = checked(remote.list(mac), mac);
        // Pending is saved only after a valid first listing, so a failed listing leaves the
        // journal untouched.
        journal.save(new Entry(installation, mac, false));
        int removed = 0;
        // At most four passes; rows still listed after the fourth end in the exception at the
        // bottom.
        for (int round = 0; round < 4; round++) {
            control.check();
            // An empty snapshot is confirmed by a second listing before the journal is marked
            // done.
            if (snapshot.rows.isEmpty()) {
                snapshot = checked(remote.list(mac), mac);
                if (snapshot.rows.isEmpty()) {
                    control.check();
                    journal.save(new Entry(installation, mac, true));
                    return removed;
                }
            }
            // Iterates over a copy because snapshot is replaced inside the loop, so each pass
            // works through the rows seen at its start.
            for (Row row : new ArrayList<>(snapshot.rows)) {
                control.check();
                // Skips rows that the latest listing no longer contains.
                if (!contains(snapshot, row.id)) {
                    continue;
                }
                // Caps confirmed removals at 500 per call; a later call resumes from the pending
                // journal entry.
                if (removed >= 500) {
                    throw new IOException("A preparação precisa de mais uma tentativa para concluir.");
                }
                // A delete error is held rather than thrown, because the next listing decides the
                // outcome: a row that is gone counts as removed even if delete threw.
                Exception failure = null;
                try {
                    remote.delete(mac, row.id);
                } catch (Exception exception) {
                    failure = exception;
                }
                control.check();
                snapshot = checked(remote.list(mac), mac);
                // The row is still listed, and the message depends on whether delete itself
                // failed.
                if (contains(snapshot, row.id)) {
                    if (failure != null) {
                        throw new IOException(
                                "Não foi possível confirmar a remoção da lista. Tente novamente.");
                    }
                    throw new IOException(
                            "O servidor ainda informa uma lista pendente. Tente novamente.");
                }
                removed++;
                control.progress(removed);
            }
        }
        throw new IOException("Ainda há listas sendo atualizadas no servidor. Tente novamente.");
    }

    /**
     * Address is normalized and rows are copied into a new list; null rows stay null and are
     * rejected by checked.
     */
    public static final class Snapshot {
        public final String mac;
        public final boolean complete;
        public final List<Row> rows;

        public Snapshot(String mac, boolean complete, List<Row> rows) {
            this.mac = PanelCleanupEngine.normalizeMac(mac);
            this.complete = complete;
            this.rows = rows == null ? null : new ArrayList<>(rows);
        }
    }

    /**
     * Address normalized so it compares equal to the normalized device address in checked.
     */
    public static final class Row {
        public final String id;
        public final String mac;

        public Row(String id, String mac) {
            this.id = id;
            this.mac = PanelCleanupEngine.normalizeMac(mac);
        }
    }

    public static final class Entry {
        public final String installation;
        public final String mac;
        public final boolean done;

        public Entry(String installation, String mac, boolean done) {
            this.installation = installation;
            this.mac = PanelCleanupEngine.normalizeMac(mac);
            this.done = done;
        }
    }

    public interface Journal {
        Entry read() throws Exception;

        void save(Entry entry) throws Exception;
    }

    public interface Remote {
        Snapshot list(String mac) throws Exception;

        void delete(String mac, String id) throws Exception;
    }

    public interface Control {
        void check() throws Exception;

        void progress(int removedLists);
    }
}
