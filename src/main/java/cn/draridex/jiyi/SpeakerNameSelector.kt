/*
 * Function object that returns a timed speech entry's speaker unchanged.
 */
package cn.draridex.jiyi

internal object SpeakerNameSelector : (TimedSpeech) -> String {
    override fun invoke(timedSpeech: TimedSpeech) = timedSpeech.speaker
}
