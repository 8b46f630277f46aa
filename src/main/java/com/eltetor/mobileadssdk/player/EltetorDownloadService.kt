/*
 * Runs Media3 downloads in a background service that takes its DownloadManager from the shared
 * DownloadManagerHolder, uses no scheduler and never shows a foreground notification.
 */
package com.eltetor.mobileadssdk.player

import android.app.Notification
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.offline.DownloadService.Companion.FOREGROUND_NOTIFICATION_ID_NONE
import androidx.media3.exoplayer.scheduler.Scheduler
import com.eltetor.mobileadssdk.internal.DownloadManagerHolder

/**
 * FOREGROUND_NOTIFICATION_ID_NONE (0) tells DownloadService never to run in the foreground.
 */
class EltetorDownloadService : DownloadService(FOREGROUND_NOTIFICATION_ID_NONE) {
    override fun getDownloadManager(): DownloadManager {
        // The holder's lock spans both initialize and the read, so no other code locking on the
        // holder can run between them; !! throws if manager is still null.
        synchronized(DownloadManagerHolder) {
            DownloadManagerHolder.initialize(this)
            return DownloadManagerHolder.manager!!
        }
    }

    override fun getScheduler(): Scheduler? {
        // With no scheduler, the service is not restarted to resume downloads once its
        // requirements are met after it stops.
        return null
    }

    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int
    ): Notification {
        // Only called in foreground mode, which the constructor argument disables.
        throw UnsupportedOperationException()
    }
}
