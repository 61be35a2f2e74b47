/*
 * Zero-argument click handler that sends the selected record's id to onReview.
 */
package cn.draridex.jiyi

class RecordReviewAction(
    private val onReview: (String) -> Unit,
    private val selected: HistoryRecord,
) : () -> Unit {
    override fun invoke() {
        onReview(selected.id)
    }
}
