/*
 * Builds the usage-history list as a function over a LazyListScope. With no token it shows only a
 * login item. Otherwise it shows a filters item followed by a failure item, or the totals with day
 * or event rows and a footer, or a loading item. Most states are passed on to item content
 * objects. This builder reads only data, failed, mode, rows and loading to decide which items to
 * emit.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.TimeZone
import org.json.JSONObject

internal class UsageHistoryLazyListBuilder(
    private val token: String?,
    private val onLoginRequested: () -> Unit,
    private val questions: Boolean,
    private val timezone: String,
    private val dayState: MutableState<String>,
    private val modeState: MutableState<String>,
    private val pageState: MutableIntState,
    private val refreshState: MutableIntState,
    private val loadingState: MutableState<Boolean>,
    private val helpState: MutableState<Boolean>,
    private val kindState: MutableState<String>,
    private val dataState: MutableState<org.json.JSONObject?>,
    private val monthState: MutableState<String>,
    private val failedState: MutableState<Boolean>,
    private val rowsState: MutableState<List<org.json.JSONObject>>,
    private val eventTimezone: TimeZone,
    private val namesState: State<Map<String, String>>,
    private val context: Context
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // With no token, the early return keeps the filters and data items out, leaving the login
        // prompt alone.
        if (token == null) {
            lazyColumn.item(key = "login", content = LoginItemContent(onLoginRequested))
            return
        }
        lazyColumn.item(key = "filters", content = FiltersItemContent(questions, timezone, dayState, modeState, pageState, refreshState, loadingState, helpState, kindState, dataState, monthState))
        val usage = dataValue(dataState)
        when {
            // The when takes the first matching case, so a failure hides any loaded data, and the
            // loading item appears only when data is null and nothing failed.
            failedValue(failedState) -> lazyColumn.item(key = "failed", content = FailedItemContent(refreshState))
            usage != null -> {
                // getJSONObject throws if totals is absent, while a missing count reads as 0
                // through optInt.
                val totals = usage.getJSONObject("totals")
                val count = totals.optInt("count")
                lazyColumn.item(key = "totals", content = TotalsItemContent(questions, count, totals))
                // Day mode lists one row per element of the days array, and any other mode lists
                // the rows from rowsState. A count of 0 skips both, leaving only totals and
                // footer.
                if (count > 0 && modeValue(modeState) == "day") {
                    val days = usage.getJSONArray("days")
                    lazyColumn.items(
                        count = days.length(),
                        key = DayKeyProvider(days),
                        contentType = DayContentTypeProvider,
                        itemContent = DayItemContent(days, questions, dayState, modeState, pageState)
                    )
                } else if (count > 0) {
                    val list = rowsValue(rowsState)
                    // Keys are built from each row's jobId, so jobIds must be distinct across
                    // rows, because lazy list keys must be unique.
                    val eventKeyProvider = { _: Int, row: JSONObject -> "event:" + row.getString("jobId") }
                    val eventContentTypeProvider = { _: Int, _: JSONObject -> "event" }
                    // last is checked against rowsValue(rowsState) read when the row composes, not
                    // against the list captured above.
                    val eventGroupRowProvider: @Composable LazyItemScope.(Int, JSONObject) -> Unit = { index, group ->
                        UsageHistoryGroupRow(
                            first = index == 0,
                            last = index == rowsValue(rowsState).lastIndex
                        ) {
                            UsageHistoryGroupDetails(
                                group = group,
                                questions = questions,
                                timezone = eventTimezone,
                                names = namesState,
                                context = context
                            )
                        }
                    }
                    lazyColumn.itemsIndexed(items = list, key = eventKeyProvider, contentType = eventContentTypeProvider, itemContent = eventGroupRowProvider)
                }
                // The footer is added whenever data is present, even when count is 0.
                lazyColumn.item(key = "footer", content = FooterItemContent(count, usage, pageState, questions, totals, modeState, loadingState))
            }
            loadingValue(loadingState) -> lazyColumn.item(key = "loading", content = LoadingItemContent)
        }
    }
}
