/*
 * Immutable library state: revision, enabled flag, profiles and a completed string map.
 */
package cn.draridex.jiyi

data class VoiceprintLibrary(
    val revision: Long = 0,
    val enabled: Boolean = true,
    val profiles: List<VoiceprintProfile> = emptyList(),
    val completed: Map<String, String> = emptyMap()
)
