/*
 * Holds one composable lambda that shows the localized account_save string as Text in a RowScope.
 * It is built once and then reused wherever button content is needed.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

// Button label shared by the recording completion screen.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$RecordingCompletionKt` {
    /**
     * This has the same form and cast as the card settings labels, with a key different from all
     * of theirs.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1044524411,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = stringResource(id = R.string.account_save)) }
    ) as Function3<RowScope, Composer, Int, Unit>
}
