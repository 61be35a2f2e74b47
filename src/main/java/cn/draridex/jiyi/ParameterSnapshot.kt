/*
 * Bundles audio parameters, card source, sync state, journal entry and card presence.
 */
package cn.draridex.jiyi

internal data class ParameterSnapshot(val audio: RecordingAudioParameters, val source: RecordingCardSource?, val syncState: Int, val journal: CardSyncItem?, val cardPresent: Boolean?)
