/*
 * Holds nine composable lambdas, each drawing one localized label or icon looked up from resources
 * when composed. As vals on an object, each one returns the same lambda instance on every read.
 * The RowScope-receiver ones fit slots that take that receiver, such as Material button content,
 * while the two without a receiver draw icons with a spoken description.
 */
@file:Suppress(
    "ktlint:standard:annotation",
    "ktlint:standard:class-naming",
    "ktlint:standard:function-naming",
    "ktlint:standard:property-naming",
    "MatchingDeclarationName",
)

package cn.draridex.jiyi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

// Shared button and icon contents used by the recording card screen.
object `ComposableSingletons$RecordingCardScreenKt` {
    /**
     * String lookup runs at composition, so the text follows the current locale and configuration.
     */
    internal val `lambda-1`: @Composable() (RowScope.() -> Unit) =
        {
            Text(stringResource(R.string.card_confirm))
        }

    internal val `lambda-2`: @Composable() (RowScope.() -> Unit) =
        {
            Text(stringResource(R.string.recording_cancel))
        }

    /**
     * card_refresh serves both as this icon's content description and as lambda-7's text label.
     */
    internal val `lambda-3`: @Composable() (() -> Unit) =
        {
            Icon(
                painterResource(R.drawable.ic_console_refresh),
                stringResource(R.string.card_refresh),
            )
        }

    internal val `lambda-4`: @Composable() (() -> Unit) =
        {
            Icon(
                painterResource(R.drawable.ic_record_more),
                stringResource(R.string.recording_more_actions),
            )
        }

    /**
     * lambda-8 renders this same card_disconnect text.
     */
    internal val `lambda-5`: @Composable() (RowScope.() -> Unit) =
        {
            Text(stringResource(R.string.card_disconnect))
        }

    internal val `lambda-6`: @Composable() (RowScope.() -> Unit) =
        {
            Text(stringResource(R.string.card_sync_all_files))
        }

    internal val `lambda-7`: @Composable() (RowScope.() -> Unit) =
        {
            Text(stringResource(R.string.card_refresh))
        }

    internal val `lambda-8`: @Composable() (RowScope.() -> Unit) =
        {
            Text(stringResource(R.string.card_disconnect))
        }

    internal val `lambda-9`: @Composable() (RowScope.() -> Unit) =
        {
            Text(stringResource(R.string.card_reconnect))
        }
}
