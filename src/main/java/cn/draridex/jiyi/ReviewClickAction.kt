/*
 * Click handler that passes the selected record's id to the review callback.
 */
package cn.draridex.jiyi

internal class ReviewClickAction(
    private val onReview: (String) -> Unit,
    private val selected: HistoryRecord,
) : () -> Unit {
    override fun invoke() {
        onReview(selected.id)
    }
}
