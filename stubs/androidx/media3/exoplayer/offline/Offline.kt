// Stand-ins for AndroidX media3's offline classes (Download, DownloadRequest, DownloadManager,
// DownloadService): plain holders that download nothing. Not the real library.
package androidx.media3.exoplayer.offline

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import androidx.media3.exoplayer.scheduler.Scheduler

class DownloadRequest(val uri: Uri)

class Download(@JvmField val request: DownloadRequest, @JvmField val state: Int) {
    companion object {
        const val STATE_FAILED = 4
    }
}

/** Keeps the known downloads by uri; the stand-in never fetches anything, so it starts empty. */
class DownloadManager {
    val downloads = HashMap<Uri, Download>()
}

/** A plain bound-less Service; the id is kept but no foreground notification is ever shown. */
abstract class DownloadService(private val foregroundNotificationId: Int) : Service() {
    abstract fun getDownloadManager(): DownloadManager

    abstract fun getScheduler(): Scheduler?

    abstract fun getForegroundNotification(downloads: MutableList<Download>, notMetRequirements: Int): Notification

    override fun onBind(intent: Intent?): IBinder? = null
}
