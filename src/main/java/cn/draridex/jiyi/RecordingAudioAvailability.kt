/*
 * Says where a recording's audio exists: on the phone, on the card, both, neither, or card state
 * unknown.
 */
package cn.draridex.jiyi

enum class RecordingAudioAvailability {
    LOCAL_ONLY,
    CARD_ONLY,
    BOTH,
    MISSING,
    CARD_UNKNOWN
}
