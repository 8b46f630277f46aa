// Stand-ins for AndroidX media3's offline classes (Download, DownloadRequest, DownloadManager,
// DownloadService): a request carries only its uri; the manager reads the uri's bytes to see that
// it can be fetched and records the download, keeping no copy. Not the real library.
package androidx.media3.exoplayer.offline

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import androidx.media3.exoplayer.scheduler.Scheduler
import java.io.IOException
import java.net.URL

class DownloadRequest(val uri: Uri)

class Download(@JvmField val request: DownloadRequest, @JvmField val state: Int) {
    companion object {
        const val STATE_COMPLETED = 3
        const val STATE_FAILED = 4
    }
}

/** Keeps the known downloads by uri. */
class DownloadManager {
    val downloads = HashMap<Uri, Download>()

    /** Completed when the uri could be read to its end, failed otherwise. */
    fun addDownload(request: DownloadRequest) {
        val state = try {
            URL(request.uri.toString()).openStream().use { it.readBytes() }
            Download.STATE_COMPLETED
        } catch (e: IOException) {
            Download.STATE_FAILED
        }
        downloads[request.uri] = Download(request, state)
    }
}

/** A plain bound-less Service; the id is kept but no foreground notification is ever shown. */
abstract class DownloadService(private val foregroundNotificationId: Int) : Service() {
    abstract fun getDownloadManager(): DownloadManager

    abstract fun getScheduler(): Scheduler?

    abstract fun getForegroundNotification(downloads: MutableList<Download>, notMetRequirements: Int): Notification

    override fun onBind(intent: Intent?): IBinder? = null

    /** An add-download start hands its request to this service's manager. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val uri = intent?.data
        if (intent?.action == ACTION_ADD_DOWNLOAD && uri != null) {
            getDownloadManager().addDownload(DownloadRequest(uri))
        }
        return START_NOT_STICKY
    }

    companion object {
        const val FOREGROUND_NOTIFICATION_ID_NONE = 0
        private const val ACTION_ADD_DOWNLOAD = "androidx.media3.exoplayer.offline.ADD_DOWNLOAD"

        /** Starts the service with the request; the stand-in passes only its uri, as the data. */
        @JvmStatic
        fun sendAddDownload(context: Context, clazz: Class<out DownloadService>, request: DownloadRequest, foreground: Boolean) {
            context.startService(Intent(context, clazz).setAction(ACTION_ADD_DOWNLOAD).setData(request.uri))
        }
    }
}
