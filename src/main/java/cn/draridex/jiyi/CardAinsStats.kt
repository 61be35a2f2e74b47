/*
 * Keeps process-wide counts of AINS handle creations and processed frames, plus the mode last set
 * by a create or reset. The counters are atomic and lastMode is volatile, so other threads can
 * read them. reset zeroes everything.
 */
package cn.draridex.jiyi

import java.util.concurrent.atomic.AtomicLong

internal object CardAinsStats {
    private val creates = AtomicLong()
    private val frames = AtomicLong()
    @Volatile
    var lastMode: CardAinsMode? = null
        internal set

    val createCount: Long
        get() = creates.get()

    val processFrameCount: Long
        get() = frames.get()

    internal fun recordCreate(mode: CardAinsMode) {
        creates.incrementAndGet()
        lastMode = mode
    }

    internal fun recordReset(mode: CardAinsMode) {
        lastMode = mode
    }

    internal fun recordFrame() {
        frames.incrementAndGet()
    }

    fun reset() {
        creates.set(0L)
        frames.set(0L)
        lastMode = null
    }
}
