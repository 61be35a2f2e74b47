/*
 * Renders the timing values as a ParameterGroup under the parameters_record heading with no extra
 * content. TimingSection builds the item and calls Content.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TimingParametersItem(
    private val timing: List<ParameterValue>
) {
    @Composable
    fun LazyItemScope.Content() {
        ParameterGroup(R.string.parameters_record, timing)
    }
}

@Composable
internal fun LazyItemScope.TimingSection(timing: List<ParameterValue>) =
    with(TimingParametersItem(timing)) { Content() }
