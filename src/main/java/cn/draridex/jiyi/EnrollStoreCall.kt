/*
 * Suspend block that enrolls a speaker: only the rename's name and the sample's vectors reach the
 * store's enroll call, whose library is returned.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.CoroutineScope

internal class EnrollStoreCall(
    private val controller: VoiceprintController,
    private val rename: SpeakerRename,
    private val sample: VoiceprintEvidence
) : suspend (CoroutineScope) -> VoiceprintLibrary {
    override suspend fun invoke(scope: CoroutineScope): VoiceprintLibrary {
        return controller.store.enroll(rename.name, sample.vectors)
    }
}
