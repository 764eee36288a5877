/*
 * Returns the root directory of primary shared storage, or null when none is available. On Android
 * 11 (API 30) and later it asks StorageManager for the primary volume's directory. Earlier
 * versions return Environment's external storage directory only when the storage state is mounted
 * or mounted read-only.
 */
package com.unity3d.ads.core.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

import app.ui.NullChecks;

public final class GetExternalStorageDirKt {
    public static final File getExternalStorageDir(Context context) {
        NullChecks.checkParameterNotNull(context, "context");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return primaryStorageVolumeDir(context);
        }
        return legacyExternalStorageDir();
    }

    public static final File legacyExternalStorageDir() {
        String state = Environment.getExternalStorageState();
        // These strings match Environment.MEDIA_MOUNTED and MEDIA_MOUNTED_READ_ONLY. Any other
        // state, such as removed, gives null.
        if (NullChecks.areEqual(state, "mounted") || NullChecks.areEqual(state, "mounted_ro")) {
            return Environment.getExternalStorageDirectory();
        }
        return null;
    }

    public static final File primaryStorageVolumeDir(Context context) {
        StorageVolume primaryVolume;
        NullChecks.checkParameterNotNull(context, "context");
        StorageManager storageManager = context.getSystemService(StorageManager.class);
        // A missing StorageManager or primary volume gives null rather than an exception.
        if (storageManager == null || (primaryVolume = storageManager.getPrimaryStorageVolume()) == null) {
            return null;
        }
        // StorageVolume.getDirectory returns null when the volume is not mounted, so callers must
        // handle null here too.
        return primaryVolume.getDirectory();
    }
}
