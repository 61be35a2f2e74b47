/*
 * Builds a click handler that marks a profile as pending deletion.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal fun deleteProfileAction(profile: VoiceprintProfile, deleting: MutableState<VoiceprintProfile?>): () -> Unit = { deleting.value = profile }
