/*
 * Probes a candidate device's binding through the gateway, looked up by its address.
 */
package cn.draridex.jiyi

internal suspend fun RecordingCardModel.probeCandidateBinding(candidate: CardDevice): ByteArray? =
    gateway.probeBinding(candidate.address)
