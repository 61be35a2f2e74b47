/*
 * Renders a lazy-list item that shows the given parameter values as one group, titled by the
 * processing-parameters string resource.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ParametersProcessingItem(
    private val analysis: List<ParameterValue>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The item scope goes unused; the title and values go straight to ParameterGroup.
        ParameterGroup(R.string.parameters_processing, analysis)
    }
}
