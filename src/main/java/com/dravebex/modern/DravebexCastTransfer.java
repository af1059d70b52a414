/*
 * Keeps at most one pending hand-off ticket recording a media item's URI, index, profile, position
 * and play/cast flags under a token built from this instance's random session and a counter.
 * prepare returns the pending ticket unchanged when the same item is prepared again, otherwise it
 * replaces it with a fresh token. restore gives the ticket back only when both the token and the
 * item match, and confirm discards it.
 */
package com.dravebex.modern;

import java.util.UUID;

final class DravebexCastTransfer {
    static final class Ticket {
        final String session;
        final String token;
        final String uri;
        final int index;
        final String profile;
        final long position;
        final boolean playing;
        final boolean casting;

        Ticket(
                String session, String token, String uri, int index, String profile, long position,
                boolean playing, boolean casting) {
            this.session = session;
            this.token = token;
            this.uri = uri;
            this.index = index;
            this.profile = profile;
            this.position = position;
            this.playing = playing;
            this.casting = casting;
        }

        /**
         * Compares index first, then URI and profile.
         */
        boolean matches(String uri, int index, String profile) {
            return this.index == index && this.uri.equals(uri) && this.profile.equals(profile);
        }
    }

    private final String session = UUID.randomUUID().toString();
    private long sequence;
    private Ticket pending;

    Ticket prepare(
            String uri, int index, String profile, long position, boolean playing, boolean casting) {
        // A repeated prepare for the same item keeps the earlier token and position, so a token
        // already handed out stays valid.
        if (pending != null && pending.matches(uri, index, profile)) return pending;
        sequence++;
        pending = new Ticket(session, session + ":" + sequence, uri, index, profile,
                Math.max(0L, position), playing, casting);
        return pending;
    }

    Ticket restore(String token, String uri, int index, String profile) {
        // A wrong or stale token leaves the pending ticket in place.
        if (pending == null || !pending.token.equals(token)) return null;
        Ticket ticket = pending;
        // Once the token matches, the ticket is dropped even if the item differs, so each token
        // can be restored at most once.
        pending = null;
        return ticket.matches(uri, index, profile) ? ticket : null;
    }

    void confirm() {
        pending = null;
    }
}
