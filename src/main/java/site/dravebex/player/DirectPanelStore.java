/*
 * Keeps one JSON state object for a single installation on disk as a checksummed envelope in two
 * alternating slot files, so a failed write leaves the previous generation readable. All reads and
 * writes hold one static lock shared by every instance. Each save must present the generation
 * currently on disk, so a concurrent or stale writer gets an error instead of overwriting newer
 * state. Reads take the highest valid generation and create a default when no slot exists. A
 * static check inspects an older two-slot layout in the same directory and fails while it records
 * a pending operation.
 */
package site.dravebex.player;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONObject;

public final class DirectPanelStore {
    /**
     * Optional callback run after a directory entry is created or renamed, so the caller can flush
     * directory metadata; a null callback skips those flushes.
     */
    public interface DirectorySync { void sync(File directory) throws Exception; }
    /**
     * MAX is 196608 bytes (192 KiB) and bounds both the envelope written on save and every file
     * read. IO_LOCK is static, so separate instances over the same directory still exclude each
     * other.
     */
    private static final int MAX=196608; private static final Object IO_LOCK=new Object();
    private final File directory; private final long installed; private final SecureRandom random; private final DirectorySync directorySync;

    public DirectPanelStore(File directory,long installed) throws Exception { this(directory,installed,new SecureRandom(),null); }
    DirectPanelStore(File directory,long installed,SecureRandom random) throws Exception { this(directory,installed,random,null); }
    public DirectPanelStore(File directory,long installed,DirectorySync directorySync) throws Exception { this(directory,installed,new SecureRandom(),directorySync); }
    /**
     * Rejects an installed value of zero or below before touching the disk. The parent is synced
     * only when the directory had to be created, which makes the new entry durable.
     */
    private DirectPanelStore(File directory,long installed,SecureRandom random,DirectorySync directorySync) throws Exception { if(installed<=0) throw new IOException("INSTALLATION_INVALID"); this.directory=directory; this.installed=installed; this.random=random; this.directorySync=directorySync; if(!directory.isDirectory()){ if(!directory.mkdirs()) throw new IOException("STATE_DIRECTORY"); if(directorySync!=null) directorySync.sync(directory.getParentFile()); } }

    /**
     * Under the lock, loads both slots, keeps the higher generation and fails when two different
     * states share one generation. If no slot exists but a temporary file does, it reports an
     * interrupted first write; if neither exists it saves a default at generation 0, which that
     * save raises to 1. The result is a copy, so edits reach disk only through save.
     */
    public JSONObject read() throws Exception { synchronized(IO_LOCK) { return readLocked(); } }

    // State lives in two slots; the slot with the highest generation wins.
    private JSONObject readLocked() throws Exception { JSONObject best=null; for(int slot=0;slot<2;slot++){ File file=new File(directory,"direct-state-"+slot+".json"); if(!file.exists()) continue; JSONObject state=decode(file); if(best==null||state.getLong("generation")>best.getLong("generation")) best=state; else if(state.getLong("generation")==best.getLong("generation")&&!state.toString().equals(best.toString())) throw new IOException("STATE_GENERATION_CONFLICT"); } if(best==null){ if(new File(directory,"direct-state.tmp").exists()) throw new IOException("STATE_INITIALIZATION_INTERRUPTED"); best=new JSONObject().put("v",1).put("generation",0).put("installed",installed).put("kind","direct-panel"); save(best); } validate(best); if(directorySync!=null) directorySync.sync(directory); return new JSONObject(best.toString()); }
    /**
     * The caller passes the state it last read; on success its generation is advanced in place, so
     * the same object can be saved again.
     */
    public void save(JSONObject state) throws Exception { synchronized(IO_LOCK) { saveLocked(state); } }
    /**
     * Example: disk holds generation 4 and the caller passes 4, so generation 5 goes to slot 5&1 =
     * 1 and replaces only the older slot; passing 3 fails as a stale write. Bytes are fsynced in
     * the temporary file before the rename, and the target is decoded again to confirm its
     * content. The caller's object changes only after every step succeeds.
     */
    private void saveLocked(JSONObject state) throws Exception { validate(state); long expected=state.getLong("generation"),current=-1; for(int slot=0;slot<2;slot++){ File file=new File(directory,"direct-state-"+slot+".json"); if(file.exists()) current=Math.max(current,decode(file).getLong("generation")); } if(current>=0&&current!=expected) throw new IOException("STATE_STALE_WRITE"); long next=expected+1; JSONObject output=new JSONObject(state.toString()).put("generation",next); String payload=output.toString(); JSONObject envelope=new JSONObject().put("payload",payload).put("sha256",sha(payload.getBytes("UTF-8"))); byte[] bytes=envelope.toString().getBytes("UTF-8"); if(bytes.length>MAX) throw new IOException("STATE_LIMIT"); File temporary=new File(directory,"direct-state.tmp"); FileOutputStream stream=new FileOutputStream(temporary,false); try { stream.write(bytes); stream.flush(); stream.getFD().sync(); } finally { stream.close(); } File target=new File(directory,"direct-state-"+(next&1)+".json"); if(target.exists()&&!target.delete()) throw new IOException("STATE_REPLACE"); if(!temporary.renameTo(target)) throw new IOException("STATE_RENAME"); if(directorySync!=null) directorySync.sync(directory); if(!decode(target).toString().equals(output.toString())) throw new IOException("STATE_VERIFY"); state.put("generation",next); }
    /**
     * Rejects files outside 2..MAX bytes, stops reading once MAX would be passed, and rejects any
     * NUL byte before parsing. The payload is hashed as UTF-8 and must match the stored lowercase
     * hex digest, then gets the same validation as saved state.
     */
    private JSONObject decode(File file) throws Exception { if(file.length()<2||file.length()>MAX) throw new IOException("STATE_CORRUPT"); FileInputStream input=new FileInputStream(file); ByteArrayOutputStream output=new ByteArrayOutputStream(); try { byte[] buffer=new byte[4096]; int read; while((read=input.read(buffer))!=-1){ if(output.size()+read>MAX) throw new IOException("STATE_LIMIT"); output.write(buffer,0,read); } } finally { input.close(); } byte[] bytes=output.toByteArray(); for(byte value:bytes) if(value==0) throw new IOException("STATE_CORRUPT"); JSONObject envelope=new JSONObject(new String(bytes,"UTF-8")); String payload=envelope.getString("payload"); if(!sha(payload.getBytes("UTF-8")).equals(envelope.getString("sha256"))) throw new IOException("STATE_CHECKSUM"); JSONObject state=new JSONObject(payload); validate(state); return state; }
    /**
     * Binds state to this installation: version 1, the same installed value, a non-negative
     * generation, kind direct-panel, and a macHash, if present, of exactly 64 lowercase hex
     * digits.
     */
    private void validate(JSONObject state) throws Exception { if(state.getInt("v")!=1||state.getLong("installed")!=installed||state.getLong("generation")<0) throw new IOException("STATE_INSTALLATION_MISMATCH"); if(!"direct-panel".equals(state.optString("kind"))) throw new IOException("STATE_KIND_INVALID"); if(state.has("macHash")&&!state.getString("macHash").matches("[0-9a-f]{64}")) throw new IOException("STATE_MAC_INVALID"); }
    /**
     * Returns twice as many lowercase hex characters as requested bytes; a negative count throws
     * when the array is allocated.
     */
    public String hexRandom(int bytes) { byte[] value=new byte[bytes]; random.nextBytes(value); return hex(value); }
    public static String sha(byte[] bytes) throws Exception { return hex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
    /**
     * Each byte becomes two lowercase digits, high nibble first: 0xA5 gives 10 and 5, so "a5";
     * masking with 255 makes the byte -1 come out as "ff".
     */
    public static String hex(byte[] bytes) { char[] digits="0123456789abcdef".toCharArray(); StringBuilder value=new StringBuilder(bytes.length*2); for(byte item:bytes){ value.append(digits[(item&255)>>>4]).append(digits[item&15]); } return value.toString(); }

    /**
     * Accepts only non-empty, even-length lowercase hex: "0aff" yields {0x0a, (byte)0xff}, while
     * "0AFF", "abc" or an empty string throw HEX_INVALID.
     */
    public static byte[] unhex(String value) throws IOException { if(value==null||!value.matches("(?:[0-9a-f]{2})+")) throw new IOException("HEX_INVALID"); byte[] output=new byte[value.length()/2]; for(int i=0;i<output.length;i++) output[i]=(byte)Integer.parseInt(value.substring(i*2,i*2+2),16); return output; }

    /**
     * Returns quietly when the directory or every legacy slot file is absent. Each slot gets the
     * same size, NUL, checksum and version checks as decode, with every failure reported as one
     * corrupt code, and a stored macHash must equal the mac argument verbatim. Holding IO_LOCK
     * keeps this check from interleaving with store I/O.
     */
    public static void requireLegacyIdle(File directory,long installed,String mac) throws Exception {
        synchronized(IO_LOCK) {
        if(!directory.exists()) return;
        JSONObject best=null;
        for(int slot=0;slot<2;slot++){ File file=new File(directory,"panel-state-"+slot+".json"); if(!file.exists()) continue; if(file.length()<2||file.length()>MAX) throw new IOException("LEGACY_STATE_CORRUPT"); FileInputStream input=new FileInputStream(file); ByteArrayOutputStream output=new ByteArrayOutputStream(); try{ byte[] buffer=new byte[4096]; int read; while((read=input.read(buffer))!=-1){ if(output.size()+read>MAX) throw new IOException("LEGACY_STATE_CORRUPT"); output.write(buffer,0,read); } } finally { input.close(); } for(byte value:output.toByteArray()) if(value==0) throw new IOException("LEGACY_STATE_CORRUPT"); JSONObject envelope=new JSONObject(new String(output.toByteArray(),"UTF-8")); String payload=envelope.getString("payload"); if(!sha(payload.getBytes("UTF-8")).equals(envelope.getString("sha256"))) throw new IOException("LEGACY_STATE_CORRUPT"); JSONObject state=new JSONObject(payload); if(state.getInt("v")!=1||state.getLong("installed")!=installed||state.getLong("generation")<0) throw new IOException("LEGACY_STATE_CORRUPT"); if(state.has("macHash")&&!mac.equals(state.getString("macHash"))) throw new IOException("LEGACY_STATE_DEVICE_MISMATCH"); if(best==null||state.getLong("generation")>best.getLong("generation")) best=state; else if(state.getLong("generation")==best.getLong("generation")&&!state.toString().equals(best.toString())) throw new IOException("LEGACY_STATE_CORRUPT"); }
        // A temporary file with no slot beside it means the legacy first write never completed.
        if(best==null&&new File(directory,"panel-state.tmp").exists()) throw new IOException("LEGACY_STATE_CORRUPT");
        if(best!=null&&best.optJSONObject("pending")!=null) throw new IOException("LEGACY_OPERATION_PENDING"); } }
}
