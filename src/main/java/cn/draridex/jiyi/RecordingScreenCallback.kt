package cn.draridex.jiyi

// Default no-op callback used by RecordingScreen.
internal object RecordingScreenCallback : () -> Unit {
  /**
   * Does nothing, so callers can invoke it without checking for absence.
   */
  override fun invoke() {
  }
}
