// Stand-in for AndroidX media3's DefaultMediaSourceFactory: it only holds the data source factory
// it is given. Plain, not the real library.
package androidx.media3.exoplayer.source

import android.content.Context
import androidx.media3.datasource.DataSource

class DefaultMediaSourceFactory(private val context: Context) {
    private var dataSourceFactory: DataSource.Factory? = null

    fun setDataSourceFactory(factory: DataSource.Factory): DefaultMediaSourceFactory =
        apply { dataSourceFactory = factory }
}
