/*
 * Classifies error messages by substring, so callers can tell an empty transcript apart from audio
 * without detected speech.
 */
package cn.draridex.jiyi

const val ASR_NO_SPEECH = "ASR_NO_SPEECH"

fun isEmptyTranscriptError(message: String): Boolean {
    return message.contains("ASR 已返回成功，但没有解析到转写文本")
}

fun isNoSpeechError(message: String): Boolean {
    return message.contains("Normal silence audio", ignoreCase = true) ||
        message.contains("no valid speech", ignoreCase = true) ||
        message.contains("未检测到人声")
}
