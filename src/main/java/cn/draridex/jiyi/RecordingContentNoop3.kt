package cn.draridex.jiyi

/**
 * An empty no-argument callback: invoking it changes nothing.
 */
private object RecordingContentNoop3 : Function0<Unit> {
    override fun invoke() {
        // noop
    }
}
