/*
 * Identifies the content that owns a cast session, normalising a null profile or uri to "" so
 * comparisons never meet null. matches needs both sides valid and all three fields equal, and
 * reattach builds on that to decide a takeover.
 */
package com.dravebex.cast;

/**
 * The profile, content URI and item index of the screen that owns a cast session. The empty
 * identity ("", "", -1) belongs to no content.
 */
final class CastOwnerIdentity {
    final String profile;
    final String uri;
    final int index;

    CastOwnerIdentity(String profile, String uri, int index) {
        this.profile = profile == null ? "" : profile;
        this.uri = uri == null ? "" : uri;
        this.index = index;
    }

    boolean valid() {
        // index is not checked, so an identity with index -1 can still be valid.
        return !profile.isEmpty() && !uri.isEmpty();
    }

    boolean matches(CastOwnerIdentity other) {
        // Two empty identities never match, because both sides must be valid.
        return valid() && other != null && other.valid() && profile.equals(other.profile)
                && uri.equals(other.uri) && index == other.index;
    }

    /**
     * Whether another activity showing this same content may take the session over. The screen
     * must still own the item. A saved owner token must equal the current one; without a token
     * the takeover is allowed only when the current owner is gone.
     */
    boolean reattach(CastOwnerIdentity candidate, String expectedToken, String currentToken,
            boolean ownerUsable, boolean remoteOwned) {
        if (!remoteOwned || !matches(candidate)) return false;
        // When a token is expected, whether the owner is usable does not matter. A null
        // currentToken fails, because equals(null) is false.
        if (expectedToken != null) return expectedToken.equals(currentToken);
        return !ownerUsable;
    }
}
