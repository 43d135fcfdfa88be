/*
 * Checks whether external storage is mounted by comparing Environment's state string with
 * MEDIA_MOUNTED; any other state gives false.
 */
package com.fennorex.doussoubagayoko.music;

import android.os.Environment;

final class StorageUtils {
    private StorageUtils() {
    }

    /** True when the external storage, where the audio cache lives, is mounted. */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
