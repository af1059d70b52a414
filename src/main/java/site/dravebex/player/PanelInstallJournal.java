/*
 * Persists one cleanup Entry as a small text file guarded by a SHA-256 checksum. The file holds a
 * version line "1", the installation digits, the address, PENDING or DONE, and the hex hash of
 * those four lines, each followed by a newline. save writes a temporary file, syncs it, renames it
 * over the marker, syncs the directory and reads the result back to confirm it. read rejects any
 * file whose size, shape or checksum does not match and syncs the directory before trusting a DONE
 * entry.
 */
package site.dravebex.player;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;

public final class PanelInstallJournal
        implements PanelCleanupEngine.Journal {
    private final File directory;
    private final File marker;
    private final DirectorySync directorySync;

    public interface DirectorySync {
        void sync(File directory) throws Exception;
    }

    public PanelInstallJournal(File directory, DirectorySync directorySync) {
        if (directory == null || directorySync == null) {
            throw new IllegalArgumentException("JOURNAL_REQUIRED");
        }
        this.directory = directory;
        marker = new File(directory, "dravebex-panel-install-v1");
        this.directorySync = directorySync;
    }

    /**
     * Hashes the UTF-8 bytes and returns 64 lowercase hex characters.
     */
    private static String sha(String input) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(input.getBytes("UTF-8"));
        StringBuilder output = new StringBuilder();
        for (byte value : bytes) {
            output.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return output.toString();
    }

    @Override
    public PanelCleanupEngine.Entry read()
            throws Exception {
        return readEntry(true);
    }

    /**
     * confirmDone is true for read and false for save's own verification, which has just synced
     * the directory.
     */
    private PanelCleanupEngine.Entry readEntry(boolean confirmDone)
            throws Exception {
        // No marker means no record, reported as null.
        if (!marker.exists()) return null;
        // Sizes outside 70 to 1024 bytes are rejected before the file is read.
        if (marker.length() > 1024L || marker.length() < 70L) throw new IOException("O registro da preparação precisa ser recuperado.");
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        FileInputStream source = new FileInputStream(marker);
        try {
            byte[] bytes = new byte[256];
            int count;
            while ((count = source.read(bytes)) != -1) {
                input.write(bytes, 0, count);
            }
        } finally {
            source.close();
        }
        // Splitting with -1 keeps the trailing empty part, so a file ending in a newline yields
        // exactly six parts, the last one empty.
        String[] lines = new String(input.toByteArray(), "UTF-8").split("\n", -1);
        if (lines.length != 6 || !"1".equals(lines[0])
                || !lines[1].matches("[0-9]+")
                || PanelCleanupEngine.normalizeMac(lines[2]).isEmpty()
                || (!"PENDING".equals(lines[3]) && !"DONE".equals(lines[3]))
                || !lines[5].isEmpty()) throw new IOException("O registro da preparação não está íntegro.");
        // Rebuilds the hashed text exactly as save composes it.
        String content = lines[0] + "\n" + lines[1] + "\n" + lines[2] + "\n" + lines[3] + "\n";
        if (!sha(content).equals(lines[4])) throw new IOException("O registro da preparação não está íntegro.");
        boolean done = "DONE".equals(lines[3]);
        if (done && confirmDone) directorySync.sync(directory);
        return new PanelCleanupEngine.Entry(lines[1], lines[2], done);
    }

    @Override
    public void save(PanelCleanupEngine.Entry entry)
            throws Exception {
        // Installation must be all digits and the address must normalize to a non-empty value.
        if (!entry.installation.matches("[0-9]+")
                || PanelCleanupEngine.normalizeMac(entry.mac).isEmpty()) throw new IOException("Identidade inválida.");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Não foi possível guardar a preparação.");
        String content = "1\n" + entry.installation + "\n" + entry.mac
                + "\n" + (entry.done ? "DONE" : "PENDING") + "\n";
        // The temporary file sits in the same directory so the rename replaces the marker in
        // place.
        File pending = new File(directory, "dravebex-panel-install-v1.tmp");
        FileOutputStream output = new FileOutputStream(pending);
        try {
            output.write((content + sha(content) + "\n").getBytes("UTF-8"));
            output.flush();
            // Forces file data to storage before the rename makes it visible.
            output.getFD().sync();
        } finally {
            output.close();
        }
        // renameTo reports failure by returning false.
        if (!pending.renameTo(marker)) throw new IOException("Não foi possível confirmar o registro da preparação.");
        directorySync.sync(directory);
        // Reads back without the DONE directory sync and compares every field with what was meant
        // to be saved.
        PanelCleanupEngine.Entry verified = readEntry(false);
        if (verified == null || verified.done != entry.done
                || !verified.installation.equals(entry.installation)
                || !verified.mac.equals(entry.mac)) throw new IOException("Não foi possível confirmar o registro da preparação.");
    }
}
