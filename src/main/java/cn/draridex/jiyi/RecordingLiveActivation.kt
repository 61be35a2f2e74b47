/*
 * Tracks which live features are on for a recording.
 */
package cn.draridex.jiyi

data class RecordingLiveActivation(
    val captions: Boolean = false,
    val translation: Boolean = false,
) {
    /**
     * Always turns captions on; translation stays on once set, so activate(false) after
     * activate(true) keeps it.
     */
    fun activate(translate: Boolean = false): RecordingLiveActivation =
        copy(captions = true, translation = translation || translate)

    /**
     * Passes captions as the first copy argument and keeps the target only while translation is
     * on, otherwise clearing it with orEmpty.
     */
    fun options(preferences: LiveCaptionOptions): LiveCaptionOptions =
        preferences.copy(
            captions,
            target = preferences.target.takeIf { translation }.orEmpty(),
        )
}
