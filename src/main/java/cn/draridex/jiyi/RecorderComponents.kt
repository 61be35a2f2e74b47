/*
 * Shared Compose building blocks for the recorder screens: a compact header row, a full-page
 * scaffold, grouped settings cards built from rows and dividers, a full-width action button with a
 * loading state, and an alert dialog wrapper. RecorderDetailPage is the outer frame: its top bar,
 * weighted body and optional bottom bar hold the other pieces, and settings screens nest
 * RecorderSettingsRow and RecorderSettingsDivider inside a RecorderSettingsGroup card. The file
 * draws on the shared palette (recorderInk, recorderMuted, recorderSoftGreen and others) and
 * delegates drawing to RecorderButton, BackButton and RecorderDialogSurface. Dialog show and hide
 * events are reported to RecorderFeedback, paired through a DisposableEffect.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lays out a back icon button, a title and caller-supplied trailing actions in one row. The
 * backDescription default is resolved with stringResource in the parameter default itself, which
 * works because the function is composable.
 */
@Composable
internal fun RecorderPageHeader(
    title: String,
    onBack: () -> Unit,
    backDescription: String = stringResource(R.string.account_back),
    backContainerColor: Color = recorderSoftGreen,
    actions: @Composable RowScope.() -> Unit = {}
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        RecorderHeaderIconButton(
            icon = R.drawable.ic_back,
            description = backDescription,
            containerColor = backContainerColor,
            onClick = onBack
        )
        // weight(1f) lets the title take all width left over, pushing actions to the trailing
        // edge. The heading semantics let accessibility services jump to it as a heading.
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge,
            color = recorderInk,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .weight(1f)
                .semantics { heading() }
        )
        actions()
    }
}

@Composable
internal fun RecorderDetailPage(
    title: String,
    onBack: () -> Unit,
    backEnabled: Boolean = true,
    showBack: Boolean = true,
    backDescription: String = stringResource(R.string.account_back),
    bottomBar: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    scrollContent: Boolean = true,
    contentPadding: Dp = 18.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    RecorderStatusBar(MaterialTheme.colorScheme.surface)
    // imePadding sits on the outer column, so the keyboard shrinks the whole page. The weighted
    // body absorbs the lost height while the top and bottom bars keep their size.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
    ) {
        Surface(
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 1.dp
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (showBack) {
                    // Arguments are passed by position, so their order must match BackButton's
                    // parameter order.
                    BackButton(
                        backDescription,
                        backEnabled,
                        Modifier,
                        true,
                        onBack
                    )
                    Spacer(Modifier.width(12.dp))
                } else {
                    // Without a back button the title still starts 20dp from the edge (4dp row
                    // padding plus this spacer).
                    Spacer(Modifier.width(16.dp))
                }
                Text(
                    text = title,
                    fontWeight = FontWeight.Bold,
                    color = recorderInk,
                    fontSize = 20.sp,
                    lineHeight = 28.sp,
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 12.dp)
                )
                actions()
                Spacer(Modifier.width(8.dp))
            }
        }
        // Passing scrollContent = false lets content do its own scrolling. A lazy list inside
        // verticalScroll would get an unbounded height, which Compose rejects.
        val scrollableModifier = if (scrollContent) {
            Modifier.verticalScroll(rememberScrollState())
        } else {
            Modifier
        }
        // weight(1f) gives the body every pixel between the top bar and the optional bottom bar,
        // so the bottom bar stays pinned.
        Surface(
            modifier = Modifier.weight(1f),
            color = recorderPale
        ) {
            // Modifier order matters here. fillMaxSize comes before the scroll so the viewport
            // fills the surface. Padding comes after the scroll, so it belongs to the scrolled
            // content and moves with it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .then(scrollableModifier)
                    .padding(contentPadding),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                content()
            }
        }
        if (bottomBar != null) {
            // RecorderNavigationBar gets the surface colour only in this branch, matching the
            // bottom bar's Surface drawn just below it.
            RecorderNavigationBar(MaterialTheme.colorScheme.surface)
            Surface(
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 4.dp
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp, vertical = 12.dp)
                ) {
                    bottomBar()
                }
            }
        }
    }
}

/**
 * Draws a muted label above a rounded, outlined card. Content goes into a full-width column with
 * no spacing, so rows and dividers sit flush against each other.
 */
@Composable
internal fun RecorderSettingsGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(start = 6.dp),
            color = recorderMuted,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelMedium
        )
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(
                1.dp,
                MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f)
            )
        ) {
            Column(modifier = Modifier.fillMaxWidth(), content = content)
        }
    }
}

/**
 * The row's mode depends on onClick and selected. With both set it is a radio-style selectable
 * row. With only onClick it is a plain clickable row with a chevron. With neither it is static.
 * For example, selected = false with an onClick gives a selectable row showing no trailing icon.
 */
@Composable
internal fun RecorderSettingsRow(
    icon: Int,
    title: String,
    value: String = "",
    subtitle: String = "",
    enabled: Boolean = true,
    selected: Boolean? = null,
    onClick: (() -> Unit)? = null
) {
    val interactionModifier = when {
        onClick != null && selected != null -> Modifier.selectable(
            selected = selected,
            enabled = enabled,
            role = Role.RadioButton,
            onClick = onClick
        )
        onClick != null -> Modifier.clickable(enabled = enabled, onClick = onClick)
        else -> Modifier
    }
    // The interaction modifier comes before the padding, so the whole padded row is the touch and
    // ripple area. heightIn keeps the target at least 48dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .then(interactionModifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Surface(shape = RoundedCornerShape(10.dp), color = recorderSoftGreen) {
            Box(modifier = Modifier.size(36.dp), contentAlignment = Alignment.Center) {
                Icon(
                    painter = painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = recorderDarkGreen
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // A disabled row only mutes the title colour. The click itself is blocked by the
            // enabled flag passed to selectable or clickable.
            Text(
                text = title,
                color = if (enabled) recorderInk else recorderMuted,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium
            )
            // isNotBlank hides whitespace-only text as well as the empty defaults, so omitting
            // subtitle or value adds no extra line or gap.
            if (subtitle.isNotBlank()) {
                Text(
                    text = subtitle,
                    color = recorderMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        if (value.isNotBlank()) {
            Spacer(Modifier.width(10.dp))
            // The 112dp cap keeps a long value from squeezing the weighted title column.
            Text(
                text = value,
                color = recorderMuted,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.widthIn(max = 112.dp)
            )
        }
        when {
            // The check icon depends only on selected == true, so a row with selected set but no
            // onClick stays static yet can still show it.
            selected == true -> {
                Spacer(Modifier.width(8.dp))
                Icon(
                    painter = painterResource(R.drawable.ic_card_selected),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            onClick != null && selected == null -> {
                Spacer(Modifier.width(8.dp))
                Icon(
                    painter = painterResource(R.drawable.ic_settings_chevron),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = recorderMuted
                )
            }
        }
    }
}

/**
 * A start padding of 64dp equals 16dp row padding plus the 36dp icon box plus the 12dp spacer, so
 * the divider begins under the text column rather than the icon.
 */
@Composable
internal fun RecorderSettingsDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = 64.dp),
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f)
    )
}

/**
 * Loading always disables the button, even when enabled is true. The role follows precedence:
 * danger beats secondary, and PRIMARY is the fallback.
 */
@Composable
internal fun RecorderActionButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    loading: Boolean = false,
    secondary: Boolean = false,
    loadingText: Boolean = false,
    danger: Boolean = false
) {
    val finalEnabled = enabled && !loading
    RecorderButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = finalEnabled,
        role = when {
            danger -> RecorderActionRole.DANGER
            secondary -> RecorderActionRole.SECONDARY
            else -> RecorderActionRole.PRIMARY
        }
    ) {
        // There are three outcomes. With loading and no loadingText, only a spinner shows. With
        // loading and loadingText, a spinner, a 10dp gap and the text show. Without loading, only
        // the text shows.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
                color = LocalContentColor.current
            )
            if (loadingText) Spacer(Modifier.width(10.dp))
        }
        if (!loading || loadingText) {
            Text(
                text = text,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
internal fun RecorderAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    feedback: Boolean = false,
    confirmRole: RecorderActionRole = RecorderActionRole.PRIMARY,
    horizontalActions: Boolean = true,
    scrollBody: Boolean = true
) {
    // The effect is keyed on feedback, so a change disposes the old effect before running the new
    // one. A switch from false to true fires dialogClosed once and nothing more, and true to false
    // fires dialogOpened. Each opened call is matched by exactly one closed call.
    DisposableEffect(feedback) {
        if (!feedback) RecorderFeedback.dialogOpened()
        onDispose {
            if (!feedback) RecorderFeedback.dialogClosed()
        }
    }
    // All layout, the button roles and the body scrolling are handled by RecorderDialogSurface.
    // This wrapper only adds the feedback pairing.
    RecorderDialogSurface(
        onDismissRequest = onDismissRequest,
        title = title,
        text = text,
        confirmButton = confirmButton,
        dismissButton = dismissButton,
        confirmRole = confirmRole,
        horizontal = horizontalActions,
        scrollBody = scrollBody
    )
}
