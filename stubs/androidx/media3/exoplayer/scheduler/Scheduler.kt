// Stand-in for AndroidX media3's Scheduler interface: an empty marker. Plain, not the real library.
package androidx.media3.exoplayer.scheduler

interface Scheduler
