/*
 * Caches answers to single-question A or AAAA queries per mode, keyed by the query bytes with the
 * ID cleared. put stores only plain answers made of A, AAAA and CNAME records, and gives each
 * entry its smallest TTL as a lifetime, capped at 60 seconds. get returns a copy with the asking
 * query's ID and every TTL reduced by the elapsed seconds, rounded up. Both methods are
 * synchronized, and the access-ordered map drops the least recently used entries beyond 64.
 */
package com.dravebex.ibox.network;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Bounded DNS answer cache; hits carry the asking query's ID and aged TTLs. */
final class DnsResponseCache {
    private static final int MAX_ENTRIES = 64, MAX_ANSWER = 4096;
    /**
     * With access order true, each get moves its entry to the end, so the first key is the least
     * recently used.
     */
    private final LinkedHashMap<Key, Entry> entries =
            new LinkedHashMap<Key, Entry>(16, .75f, true);

    synchronized byte[] get(int mode, byte[] query, long now) {
        Key key = key(mode, query); if (key == null) return null;
        Entry entry = entries.get(key); if (entry == null) return null;
        long age = now - entry.createdMs;
        // A negative age means the clock went back. Such entries are dropped along with expired
        // ones.
        if (age < 0 || age >= entry.lifeMs) { entries.remove(key); return null; }
        byte[] out = entry.answer.clone();
        out[0] = query[0]; out[1] = query[1];
        // An age of 1500 ms subtracts 2 from each TTL.
        long seconds = (age + 999) / 1000;
        for (int offset : entry.ttlOffsets) {
            DnsPacketCodec.put32(out, offset, Math.max(0, DnsPacketCodec.u32(out, offset) - seconds));
        }
        return out;
    }

    synchronized void put(int mode, byte[] query, byte[] answer, long now) {
        Key key = key(mode, query);
        // Also rejects answers with opcode, AA or TC bits set, a nonzero rcode, or any authority
        // or additional records.
        if (key == null || answer == null || answer.length > MAX_ANSWER
                || !DnsPacketCodec.matches(query, answer) || (answer[2] & 0x7e) != 0
                || (answer[3] & 0x0f) != 0 || DnsPacketCodec.u16(answer, 8) != 0
                || DnsPacketCodec.u16(answer, 10) != 0) return;
        int records = DnsPacketCodec.u16(answer, 6);
        if (records < 1 || records > 32) return;
        try {
            // nameEnd throws IllegalArgumentException on a bad name. The catch below then leaves
            // the answer uncached.
            int offset = nameEnd(answer, 12) + 4;
            if (offset > answer.length) return;
            int[] ttlOffsets = new int[records];
            long lifeSeconds = 60; boolean usable = false;
            for (int i = 0; i < records; i++) {
                int nameEnd = nameEnd(answer, offset);
                if (nameEnd + 10 > answer.length) return;
                int type = DnsPacketCodec.u16(answer, nameEnd);
                int length = DnsPacketCodec.u16(answer, nameEnd + 8);
                if (DnsPacketCodec.u16(answer, nameEnd + 2) != 1
                        || nameEnd + 10 + length > answer.length) return;
                // Only a 4-byte A or a 16-byte AAAA record makes the answer usable. A CNAME passes
                // only when its data is exactly one name. Any other type drops the whole answer.
                if ((type == 1 && length == 4) || (type == 28 && length == 16)) usable = true;
                else if (type != 5 || nameEnd(answer, nameEnd + 10) != nameEnd + 10 + length) return;
                long ttl = DnsPacketCodec.u32(answer, nameEnd + 4);
                if (ttl == 0 || ttl > Integer.MAX_VALUE) return;
                ttlOffsets[i] = nameEnd + 4;
                // TTLs of 300 and 30 give a lifetime of 30 seconds.
                lifeSeconds = Math.min(lifeSeconds, ttl);
                offset = nameEnd + 10 + length;
            }
            // The records must end exactly at the message end.
            if (!usable || offset != answer.length) return;
            // Expired entries are pruned first, so they don't push out live ones.
            for (Iterator<Map.Entry<Key, Entry>> it = entries.entrySet().iterator(); it.hasNext();) {
                Entry value = it.next().getValue();
                long age = now - value.createdMs;
                if (age < 0 || age >= value.lifeMs) it.remove();
            }
            entries.put(key, new Entry(answer.clone(), ttlOffsets, now, lifeSeconds * 1000));
            while (entries.size() > MAX_ENTRIES) entries.remove(entries.keySet().iterator().next());
        } catch (IllegalArgumentException ignored) { }
    }

    private static Key key(int mode, byte[] dns) {
        // 271 = 12 header + 255 name + 4 type and class. Only a single plain class-IN question for
        // A or AAAA gets a key, and each Turbo mode has its own keys.
        if ((mode != 1 && mode != 2) || !DnsPacketCodec.validQuery(dns)
                || dns.length > 271 || DnsPacketCodec.u16(dns, 6) != 0
                || DnsPacketCodec.u16(dns, 8) != 0 || DnsPacketCodec.u16(dns, 10) != 0) return null;
        try {
            int end = nameEnd(dns, 12);
            if (end + 4 != dns.length || DnsPacketCodec.u16(dns, end + 2) != 1) return null;
            int type = DnsPacketCodec.u16(dns, end);
            return type == 1 || type == 28 ? new Key(mode, dns) : null;
        } catch (IllegalArgumentException ignored) { return null; }
    }

    /**
     * Same walk as the codec's name, but it returns only the end offset, and pointers must also
     * target offset 12 or later.
     */
    private static int nameEnd(byte[] dns, int offset) {
        int jumps = 0, length, end = -1, nameLength = 0;
        while (true) {
            if (++jumps > 128 || offset < 0 || offset >= dns.length) {
                throw new IllegalArgumentException();
            }
            length = dns[offset++] & 255;
            if (length == 0) return end < 0 ? offset : end;
            if ((length & 0xc0) == 0xc0) {
                if (offset >= dns.length) throw new IllegalArgumentException();
                int target = ((length & 63) << 8) | (dns[offset++] & 255);
                if (target < 12 || target >= offset - 2) throw new IllegalArgumentException();
                if (end < 0) end = offset;
                offset = target;
            } else if (length <= 63 && offset + length <= dns.length
                    && (nameLength += length + 1) <= 255) offset += length;
            else throw new IllegalArgumentException();
        }
    }

    private static final class Key {
        final int mode, hash; final byte[] query;
        Key(int mode, byte[] original) {
            this.mode = mode;
            query = original.clone();
            // Queries that differ only in ID share a key. The hash is computed once because the
            // copied bytes never change.
            query[0] = query[1] = 0;
            hash = 31 * mode + Arrays.hashCode(query);
        }
        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object value) {
            return value instanceof Key && mode == ((Key) value).mode
                    && Arrays.equals(query, ((Key) value).query);
        }
    }

    private static final class Entry {
        /**
         * ttlOffsets holds each record's TTL position, so get can age the TTLs in its copy.
         */
        final byte[] answer; final int[] ttlOffsets; final long createdMs, lifeMs;
        Entry(byte[] answer, int[] ttlOffsets, long createdMs, long lifeMs) {
            this.answer = answer; this.ttlOffsets = ttlOffsets;
            this.createdMs = createdMs; this.lifeMs = lifeMs;
        }
    }
}
