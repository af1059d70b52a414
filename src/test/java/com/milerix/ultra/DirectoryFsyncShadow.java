/*
 * Shadows libcore.io.Linux.open so that a directory path yields an empty FileDescriptor instead of
 * failing, while every other path goes to ShadowLinux's open unchanged.
 */
package com.milerix.ultra;

import java.io.File;
import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Robolectric's Os.open cannot open a directory, which the app does to fsync one after a rename
 * (PanelInstallSupport's journal). Here a directory opens to a descriptor that fsync and close
 * accept, as on a device.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class DirectoryFsyncShadow extends ShadowLinux {
    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws android.system.ErrnoException {
        // Flags and mode are ignored for directories; no file is actually opened.
        if (new File(path).isDirectory()) return new FileDescriptor();
        return super.open(path, flags, mode);
    }
}
