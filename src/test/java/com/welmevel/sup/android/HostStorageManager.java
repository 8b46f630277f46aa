package com.welmevel.sup.android;

import android.os.storage.StorageManager;

import java.io.File;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

/**
 * The host's storage for Robolectric, which lists no volumes: every path lies on the default
 * volume, whose figures are the test machine's temporary folder's.
 */
@Implements(StorageManager.class)
public class HostStorageManager extends ShadowStorageManager {

    private static final File HOST_FOLDER = new File(System.getProperty("java.io.tmpdir"));

    @Implementation
    protected UUID getUuidForPath(File path) {
        return StorageManager.UUID_DEFAULT;
    }

    @Implementation
    protected long getAllocatableBytes(UUID storageUuid) {
        return HOST_FOLDER.getUsableSpace();
    }

    @Implementation
    protected long getCacheQuotaBytes(UUID storageUuid) {
        return HOST_FOLDER.getUsableSpace() / 10;
    }

    @Implementation
    protected long getCacheSizeBytes(UUID storageUuid) {
        return 0;
    }
}
