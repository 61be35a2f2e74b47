/*
 * Wraps a HistoryProcessing receiver as a one-argument predicate on pending records. invoke casts
 * the receiver, so anything other than a HistoryProcessing throws ClassCastException.
 */
package cn.draridex.jiyi

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to HistoryProcessing::includes.
internal class IncludesPendingRecord(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    HistoryProcessing::class.java,
    "includes",
    "includes(Lcn/draridex/jiyi/PendingRecord;)Z",
    0,
), Function1<PendingRecord, Boolean> {
    override fun invoke(p1: PendingRecord): Boolean {
        return (receiver as HistoryProcessing).includes(p1)
    }
}
