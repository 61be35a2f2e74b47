/*
 * Classifies error messages by substring, so callers can tell an empty transcript apart from audio
 * without detected speech.
 */
package cn.draridex.jiyi

import android.content.Context

const val ASR_NO_SPEECH = "ASR_NO_SPEECH"

fun isEmptyTranscriptError(message: String): Boolean {
    return message.contains("ASR 已返回成功，但没有解析到转写文本")
}

fun isNoSpeechError(message: String): Boolean {
    return message.contains("Normal silence audio", ignoreCase = true) ||
        message.contains("no valid speech", ignoreCase = true) ||
        message.contains("未检测到人声")
}

/** A no-speech or empty-transcript result reads as the no-speech notice; any other server text stays. */
fun Context.serverErrorMessage(message: String): String =
    if (isNoSpeechError(message) || isEmptyTranscriptError(message)) getString(R.string.recording_uploaded_no_speech) else message

/** Text that names an exception or a bare HTTP status is not meant for the user. */
fun String.isTechnicalFailure(): Boolean =
    contains("Exception") || contains("java.") || contains("kotlin.") || Regex("\\bHTTP \\d{3}\\b").containsMatchIn(this)
