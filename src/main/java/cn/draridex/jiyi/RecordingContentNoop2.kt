package cn.draridex.jiyi

/**
 * Invoking it has no effect; it fills a no-argument callback slot.
 */
internal object RecordingContentNoop2 : Function0<Unit> {
    override fun invoke() {
        // noop
    }

}
