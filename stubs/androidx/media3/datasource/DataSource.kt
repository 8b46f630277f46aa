// Stand-in for AndroidX media3's DataSource and its Factory: empty markers, nothing is read.
// Plain, not the real library.
package androidx.media3.datasource

interface DataSource {
    interface Factory
}
