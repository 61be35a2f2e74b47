/*
 * Holds seven composable lambdas, each of which shows one localized string from the app resources
 * as Text inside a RowScope, the receiver a Material3 button's content slot uses. Each lambda is
 * built once, when the object is first used, and the same instance is then reused by every
 * composition. This avoids creating a new lambda on each recomposition.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

// Button labels shared by the recording card settings screen.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$RecordingCardSettingsKt` {
    /**
     * The cast gives the lambda the form in which the Compose runtime calls a RowScope content
     * block: the receiver, the active Composer and an Int of change flags. This cast is unchecked,
     * which is why the object suppresses that warning.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 791278877,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = stringResource(id = R.string.card_read_sn)) }
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The key is a fixed integer that identifies this lambda to the Compose runtime. Every lambda
     * here has a different key.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -178524268,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = stringResource(id = R.string.card_binding_read)) }
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1755283581,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = stringResource(id = R.string.card_identity)) }
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Each label ignores its RowScope receiver and reads its text through stringResource, so the
     * shown text follows the current locale.
     */
    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1168428009,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = stringResource(id = R.string.card_sync_time)) }
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 588578254,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = stringResource(id = R.string.card_apply_noise)) }
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1143912125,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = stringResource(id = R.string.card_on)) }
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The on and off labels are two separate instances that differ only in their string resource.
     */
    internal val lambda_7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 240003124,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = stringResource(id = R.string.card_off)) }
    ) as Function3<RowScope, Composer, Int, Unit>
}
