/*
 * Returns the same content type, "profile", for every voiceprint profile.
 */
package cn.draridex.jiyi

private val voiceprintProfileType: (VoiceprintProfile) -> Any = { "profile" }
