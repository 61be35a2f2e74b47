/*
 * Bundles a voiceprint profile with a float score and a float margin.
 */
package cn.draridex.jiyi

data class VoiceprintMatch(val profile: VoiceprintProfile, val score: Float, val margin: Float)
