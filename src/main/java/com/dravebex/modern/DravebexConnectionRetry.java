/*
 * Decides whether a playback error is worth retrying and how long to wait before each attempt. The
 * cause chain is checked first: a TLS handshake or peer-verification failure means no retry, and
 * the first HTTP status error decides on its own. Otherwise only the generic I/O,
 * connection-failed and connection-timeout error codes are retried.
 */
package com.dravebex.modern;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public final class DravebexConnectionRetry {
    private DravebexConnectionRetry() {}

    public static boolean retryable(PlaybackException error) {
        if (error == null) return false;
        // Walk at most 16 causes so a cyclic cause chain cannot loop forever.
        Throwable cause = error;
        for (int depth = 0; cause != null && depth < 16; depth++, cause = cause.getCause()) {
            if (cause instanceof SSLHandshakeException
                    || cause instanceof SSLPeerUnverifiedException) return false;
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                int status = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                // Retries request timeout, too-many-requests and any 5xx status; later causes are
                // not examined.
                return status == 408 || status == 429 || status >= 500 && status <= 599;
            }
        }
        return error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
    }

    public static long delayMs(int attempt) {
        if (attempt < 1 || attempt > 4) return -1;
        // The delay doubles with each attempt: attempt 1 gives 1500 ms and attempt 3 gives 1500 <<
        // 2 = 6000 ms. Outside 1 to 4 the result is -1, meaning stop retrying.
        return 1500L << (attempt - 1);
    }
}
