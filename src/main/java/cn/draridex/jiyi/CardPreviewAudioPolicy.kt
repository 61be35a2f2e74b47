/*
 * Tracks whether preview audio comes from the card or the phone and places each chunk on one
 * timeline.
 */
package cn.draridex.jiyi

class CardPreviewAudioPolicy(private val timeoutMs: Long = 1800) {
    private var began = 0L
    private var received: Long? = null
    private var endMs = 0L
    private var reanchor = true
    var source = CardPreviewSource.WAITING
        private set

    fun reset(now: Long) {
        endMs = 0
        restart(now)
    }

    fun restart(now: Long) {
        began = now
        received = null
        source = CardPreviewSource.WAITING
        reanchor = true
    }

    fun card(now: Long) {
        received = now
        if (source != CardPreviewSource.CARD) reanchor = true
        source = CardPreviewSource.CARD
    }

    fun fallback(now: Long): Boolean {
        val last = received ?: began
        // Counts from the last card chunk, or from restart if none; a chunk at 1000 allows
        // fallback from 2800.
        return now - last >= timeoutMs
    }

    fun phone() {
        if (source != CardPreviewSource.PHONE) {
            reanchor = true
        }
        source = CardPreviewSource.PHONE
    }

    fun offset(cardElapsed: Long, bytes: Int): Long {
        val duration = bytes / 32L
        // After a switch, a chunk is placed to end at cardElapsed but never before the previous
        // end; 640 bytes at 500 with endMs 0 start at 480.
        val start = if (reanchor) maxOf(endMs, maxOf(cardElapsed - duration, 0)) else endMs
        reanchor = false
        endMs = start + duration
        return start
    }
}
