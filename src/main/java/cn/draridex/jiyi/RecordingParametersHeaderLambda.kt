/*
 * The parameters screen header with a back action and a refresh button. The refresh button is
 * IconButtonContent, which receives the same revision and hashing states this header holds.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Composable
internal fun RecordingParametersHeader(
    onBack: () -> Unit,
    revisionDelegate: MutableIntState,
    hashingDelegate: MutableState<Boolean>
) {
    RecordDetailHeader(
        onBack = onBack,
        titleRes = R.string.parameters_title,
        actions = { IconButtonContent(revisionDelegate, hashingDelegate) }
    )
}
