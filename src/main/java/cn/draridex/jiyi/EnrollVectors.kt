/*
 * Enrolls precomputed voiceprint vectors under a speaker name through the controller's store.
 */
package cn.draridex.jiyi

/**
 * Only the request's name is read; the store's resulting library is returned unchanged.
 */
suspend fun VoiceprintController.enrollVectors(
    request: SpeakerEnrollmentRequest,
    vectors: List<List<Float>>
): VoiceprintLibrary = store.enroll(request.name, vectors)
