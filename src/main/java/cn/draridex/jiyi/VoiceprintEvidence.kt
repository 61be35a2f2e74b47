/*
 * Holds lists of float vectors with a duration in milliseconds.
 */
package cn.draridex.jiyi

data class VoiceprintEvidence(val vectors: List<List<Float>>, val durationMs: Long)
