/*
 * Returns the same content type, "profile", for every voiceprint profile.
 */
package cn.draridex.jiyi

internal val voiceprintProfileType: (VoiceprintProfile) -> Any = { "profile" }
