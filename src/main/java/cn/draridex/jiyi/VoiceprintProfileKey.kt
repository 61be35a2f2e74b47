/*
 * Builds a lazy list key from a profile's id, e.g. id 7 gives "profile:7".
 */
package cn.draridex.jiyi

internal val voiceprintProfileKey: (VoiceprintProfile) -> Any = { "profile:${it.id}" }
