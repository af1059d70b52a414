/*
 * Checks the running app's identity: its package name must equal a fixed value, and its APK must
 * have exactly one signer whose SHA-256 certificate digest, written as lowercase hex, matches one
 * of three stored fingerprints. enforce throws SecurityException on a mismatch, a missing package
 * or an unavailable digest algorithm. On API 28 and above the signers come from the
 * signing-certificate info; earlier releases use the legacy signatures array.
 */
package com.milerix.ultra.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DravebexSignatureGuard {
    private static final String PACKAGE_NAME = "site.dravebex.ibox";
    /**
     * Each expected fingerprint is 64 lowercase hex characters, compared by exact string equality
     * with the computed value.
     */
    private static final String DIRECT =
            "dcec68511417abdfe28d00b9a6d9b0a7907e1d4a541c6a3606c59efce25449a5";
    private static final String PLAY_CURRENT =
            "7d021bbf9540b25995df9cb95aeb6b316bf8e1a63b68a2d6e96919079c0f5aee";
    private static final String PLAY_PREVIOUS =
            "bd4a443ce4bd928282ed94657aabe6e5d2fcb0a5b4a8d91abc360bec116308af";
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private DravebexSignatureGuard() {
    }

    public static void enforce(Context context) {
        if (context == null || !PACKAGE_NAME.equals(context.getPackageName())) {
            throw new SecurityException("Invalid IBOX package");
        }
        try {
            PackageManager manager = context.getPackageManager();
            // The API 28 call lives in a nested class marked for that API, so SigningInfo is
            // referenced only on releases that have it.
            Signature[] signers = Build.VERSION.SDK_INT >= 28
                    ? Api28.currentSigners(manager, PACKAGE_NAME)
                    : manager.getPackageInfo(PACKAGE_NAME, PackageManager.GET_SIGNATURES).signatures;
            if (!trusted(signers)) throw new SecurityException("Invalid IBOX signing certificate");
        } catch (PackageManager.NameNotFoundException error) {
            throw new SecurityException("IBOX package missing", error);
        } catch (NoSuchAlgorithmException error) {
            throw new SecurityException("IBOX signature verification unavailable", error);
        }
    }

    static boolean trusted(Signature[] signers) throws NoSuchAlgorithmException {
        // An empty array, more than one signer, or a null signer are all rejected.
        if (signers == null || signers.length != 1 || signers[0] == null) return false;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray());
        char[] output = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            // Masking maps each signed byte into 0..255; byte -1 becomes 255 and is written as
            // "ff", high nibble first and then low nibble.
            int value = digest[i] & 0xff;
            output[i * 2] = HEX[value >>> 4];
            output[i * 2 + 1] = HEX[value & 0xf];
        }
        String fingerprint = new String(output);
        return DIRECT.equals(fingerprint)
                || PLAY_CURRENT.equals(fingerprint)
                || PLAY_PREVIOUS.equals(fingerprint);
    }

    @android.annotation.TargetApi(28)
    private static final class Api28 {
        static Signature[] currentSigners(PackageManager manager, String packageName)
                throws PackageManager.NameNotFoundException {
            SigningInfo info = manager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
            // A null signingInfo returns null, which trusted rejects.
            return info == null ? null : info.getApkContentsSigners();
        }
    }
}
