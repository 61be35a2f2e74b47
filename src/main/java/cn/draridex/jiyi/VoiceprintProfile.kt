/*
 * Holds an identified, named profile whose samples are lists of floats; the model field defaults
 * to VOICEPRINT_MODEL.
 */
package cn.draridex.jiyi

data class VoiceprintProfile(val id: String, val name: String, val samples: List<List<Float>>, val model: String = VOICEPRINT_MODEL)
