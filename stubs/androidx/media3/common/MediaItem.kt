// Stand-in for AndroidX media3's MediaItem: just the uri of the media. Plain, not the real library.
package androidx.media3.common

import android.net.Uri

class MediaItem(val uri: Uri)
