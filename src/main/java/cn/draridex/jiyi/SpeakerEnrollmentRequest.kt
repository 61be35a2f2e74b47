/*
 * Holds a display name paired with a list of source labels.
 */
package cn.draridex.jiyi

data class SpeakerEnrollmentRequest(val sourceLabels: List<String>, val name: String)
