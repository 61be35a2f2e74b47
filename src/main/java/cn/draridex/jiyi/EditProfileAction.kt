/*
 * Builds a click handler that marks a profile as being edited and preloads its current name.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal fun editProfileAction(profile: VoiceprintProfile, editing: MutableState<VoiceprintProfile?>, editName: MutableState<String>): () -> Unit = { editing.value = profile; editName.value = profile.name }
