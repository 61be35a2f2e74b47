/*
 * Draws the top row of the recording parameters screen: a back action, the title and a refresh
 * icon button. RecordingParametersHeader builds the item and runs Content in the caller's
 * LazyItemScope. The button only touches state owned by the caller: it increments revision and
 * reads hashing to decide whether it is enabled.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class RecordingHeaderItem(
    private val onBack: () -> Unit,
    private val revision: MutableIntState,
    private val hashing: MutableState<Boolean>
) {
    /**
     * Content is an extension on LazyItemScope, so it can only be called with a lazy item scope as
     * receiver, which RecordingParametersHeader supplies through with.
     */
    @Composable
    fun LazyItemScope.Content() {
        RecordDetailHeader(onBack, R.string.parameters_title) {
            // Bumping the revision triggers a fresh parameter probe
            RecorderIconButton(
                onClick = { revision.intValue++ },
                enabled = !hashing.value
            ) {
                // The button is disabled while hashing is true, so the revision cannot be bumped
                // mid-hash; its label reuses the retry-hashing string for accessibility.
                Icon(
                    imageVector = Icons.Filled.Refresh,
                    contentDescription = stringResource(R.string.action_retry_hashing)
                )
            }
        }
    }
}

@Composable
internal fun LazyItemScope.RecordingParametersHeader(onBack: () -> Unit, revision: MutableIntState, hashing: MutableState<Boolean>) =
    with(RecordingHeaderItem(onBack, revision, hashing)) { Content() }
