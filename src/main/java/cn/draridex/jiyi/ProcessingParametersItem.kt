/*
 * Shows the processing parameter values as one labelled group inside a lazy list item.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ProcessingParametersItem(
    analysis: List<ParameterValue>
) {
    ParameterGroup(R.string.parameters_processing, analysis)
}
