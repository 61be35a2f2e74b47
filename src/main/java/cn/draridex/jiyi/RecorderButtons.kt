/*
 * Builds the app's button family on top of Material 3 buttons and lays out a dialog's confirm and
 * dismiss actions. The filled, outlined and text variants differ only in appearance and padding
 * defaults. All three go through one private builder, which picks colours from a role and an
 * appearance and sets the border, shape and minimum height. The dialog layout passes a role and
 * width and height flags down through composition locals. A button inside it reads them and
 * becomes filled, takes the shared shape and the dialog's role (unless it asked for WARNING), and
 * loses the caller's colours. The icon buttons add a 48dp minimum size and theme colours.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.IconToggleButtonColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

/**
 * Default shape for the text-style buttons, and the shape forced on any button inside dialog
 * actions whatever shape argument it was given.
 */
val RecorderActionShape = RoundedCornerShape(14.dp)

/**
 * Fill for a filled NEUTRAL button: onSurface at 6% alpha composited over surface. The result
 * carries the surface's own alpha, so it is not see-through at 6%.
 */
@Composable
fun recorderNeutralActionColor(): Color =
    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f).compositeOver(MaterialTheme.colorScheme.surface)

/**
 * Resolves Material button colours for a role. The pair from the when applies only when FILLED.
 * OUTLINED and TEXT get a transparent container and a role-tinted content colour, so an outlined
 * DANGER button draws error-coloured content with no fill. Disabled content is onSurface at 38%
 * for every appearance; a disabled container is tinted only when filled.
 */
@Composable
private fun actionColors(role: RecorderActionRole, appearance: ActionAppearance): ButtonColors {
    val cs = MaterialTheme.colorScheme
    val (container, content) = when (role) {
        RecorderActionRole.PRIMARY -> cs.primary to cs.onPrimary
        RecorderActionRole.SECONDARY -> cs.primaryContainer to cs.onPrimaryContainer
        RecorderActionRole.NEUTRAL -> recorderNeutralActionColor() to cs.onSurface
        RecorderActionRole.DANGER -> cs.error to cs.onError
        // WARNING resolves to the same pair as SECONDARY here; it differs in ActionButton, where
        // it keeps its role even inside dialog actions.
        RecorderActionRole.WARNING -> cs.primaryContainer to cs.onPrimaryContainer
        RecorderActionRole.WORD_EXPORT -> recorderWordBlue to Color.White
        RecorderActionRole.POWERPOINT_EXPORT -> recorderPowerPointOrange to Color.White
    }
    return ButtonDefaults.buttonColors(
        containerColor = if (appearance == ActionAppearance.FILLED) container else Color.Transparent,
        contentColor = if (appearance == ActionAppearance.FILLED) content else when (role) {
            // Non-filled content colour: DANGER, NEUTRAL and the two export roles keep their own
            // hue, and PRIMARY, SECONDARY and WARNING fall to primary.
            RecorderActionRole.DANGER -> cs.error
            RecorderActionRole.NEUTRAL -> cs.onSurfaceVariant
            RecorderActionRole.WORD_EXPORT -> recorderWordBlue
            RecorderActionRole.POWERPOINT_EXPORT -> recorderPowerPointOrange
            else -> cs.primary
        },
        disabledContainerColor = if (appearance == ActionAppearance.FILLED) {
            cs.onSurface.copy(alpha = 0.08f)
        } else {
            Color.Transparent
        },
        disabledContentColor = cs.onSurface.copy(alpha = 0.38f)
    )
}

/**
 * Role that dialog actions give to the buttons inside them. The default, null, means the button is
 * outside RecorderDialogActions and keeps its own role, appearance, colours and shape. Static
 * locals recompose the whole subtree when the provided value changes.
 */
private val LocalDialogActionRole = staticCompositionLocalOf<RecorderActionRole?> { null }
/**
 * When true a button stretches to its parent's full height; only the side-by-side dialog layout
 * sets it.
 */
private val LocalDialogActionHeight = staticCompositionLocalOf { false }
/**
 * Whether a dialog button fills its width. It defaults to true so stacked and side-by-side buttons
 * span their slot, and the lone-confirm layout turns it off. Outside dialog actions it has no
 * effect, because ActionButton requires a non-null role as well.
 */
private val LocalDialogActionWidth = staticCompositionLocalOf { true }

/**
 * Shared body of the three text-button variants: it merges the dialog locals with the caller's
 * arguments, then calls Material Button with elevation removed.
 */
@Composable
private fun ActionButton(
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    role: RecorderActionRole,
    appearance: ActionAppearance,
    shape: Shape,
    colors: ButtonColors?,
    contentPadding: PaddingValues,
    border: BorderStroke?,
    interactionSource: MutableInteractionSource?,
    content: @Composable RowScope.() -> Unit
) {
    // Inside dialog actions the provided role wins (except for WARNING) and buttons are always filled
    val dialogRole = LocalDialogActionRole.current
    // WARNING is never replaced. For example, a SECONDARY button placed as dismiss becomes
    // NEUTRAL, but a WARNING button placed there stays WARNING.
    val effectiveRole = if (role != RecorderActionRole.WARNING) dialogRole ?: role else role
    // Forcing FILLED also skips the built outline below, so a dialog button draws only a border
    // the caller passed.
    val effectiveAppearance = if (dialogRole != null) ActionAppearance.FILLED else appearance
    val dialogWidth = dialogRole != null && LocalDialogActionWidth.current
    // Read without checking dialogRole; only the side-by-side layout provides true, and that
    // layout also provides a role.
    val dialogHeight = LocalDialogActionHeight.current
    // TEXT buttons get a 48dp minimum height and the others 50dp. The caller's modifier comes
    // first, so size limits it sets bound the modifiers added after it.
    val buttonModifier = modifier
        .then(if (dialogWidth) Modifier.fillMaxWidth() else Modifier)
        .then(if (dialogHeight) Modifier.fillMaxHeight() else Modifier)
        .heightIn(min = if (effectiveAppearance == ActionAppearance.TEXT) 48.dp else 50.dp)
    // Inside dialog actions the caller's colours are ignored so that the role decides the palette;
    // elsewhere a passed colours object wins over the role.
    val actionColors = if (dialogRole != null) {
        actionColors(effectiveRole, effectiveAppearance)
    } else {
        colors ?: actionColors(effectiveRole, effectiveAppearance)
    }
    // The built outline is 1dp, error for DANGER and outline otherwise, at 38% alpha when
    // disabled; a border from the caller always takes precedence.
    val actionBorder = border ?: if (effectiveAppearance == ActionAppearance.OUTLINED) {
        val color = if (effectiveRole == RecorderActionRole.DANGER) {
            MaterialTheme.colorScheme.error
        } else {
            MaterialTheme.colorScheme.outline
        }
        BorderStroke(1.dp, color.copy(alpha = if (enabled) 1f else 0.38f))
    } else border
    // Dialog buttons always get RecorderActionShape, and null elevation means no button here casts
    // a shadow.
    Button(
        onClick = onClick,
        modifier = buttonModifier,
        enabled = enabled,
        shape = if (dialogRole != null) RecorderActionShape else shape,
        colors = actionColors,
        elevation = null,
        border = if (effectiveAppearance == ActionAppearance.OUTLINED) actionBorder else border,
        contentPadding = contentPadding,
        interactionSource = interactionSource,
        content = content
    )
}

/**
 * Filled variant, PRIMARY by default, with 16 by 12dp padding.
 */
@Composable
fun RecorderButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RecorderActionShape,
    colors: ButtonColors? = null,
    border: BorderStroke? = null,
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
    interactionSource: MutableInteractionSource? = null,
    role: RecorderActionRole = RecorderActionRole.PRIMARY,
    content: @Composable RowScope.() -> Unit
) = ActionButton(onClick, modifier, enabled, role, ActionAppearance.FILLED, shape, colors, contentPadding, border, interactionSource, content)

/**
 * Outlined variant, SECONDARY by default; without a border argument it gets the role-coloured 1dp
 * outline built in ActionButton.
 */
@Composable
fun RecorderOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RecorderActionShape,
    colors: ButtonColors? = null,
    border: BorderStroke? = null,
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
    interactionSource: MutableInteractionSource? = null,
    role: RecorderActionRole = RecorderActionRole.SECONDARY,
    content: @Composable RowScope.() -> Unit
) = ActionButton(onClick, modifier, enabled, role, ActionAppearance.OUTLINED, shape, colors, contentPadding, border, interactionSource, content)

/**
 * Text-only variant with tighter 12 by 10dp padding and the 48dp rather than 50dp minimum height.
 */
@Composable
fun RecorderTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RecorderActionShape,
    colors: ButtonColors? = null,
    border: BorderStroke? = null,
    contentPadding: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
    interactionSource: MutableInteractionSource? = null,
    role: RecorderActionRole = RecorderActionRole.SECONDARY,
    content: @Composable RowScope.() -> Unit
) = ActionButton(onClick, modifier, enabled, role, ActionAppearance.TEXT, shape, colors, contentPadding, border, interactionSource, content)

/**
 * Plain icon button with a 48 by 48dp minimum size and onSurfaceVariant content; unlike the text
 * variants it reads no dialog locals.
 */
@Composable
fun RecorderIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: IconButtonColors = IconButtonDefaults.iconButtonColors(
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        disabledContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
    ),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable () -> Unit
) = IconButton(onClick, modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp), enabled, colors, interactionSource, content)

/**
 * Icon toggle with the same minimum size; its content turns primary while checked.
 */
@Composable
fun RecorderIconToggleButton(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: IconToggleButtonColors = IconButtonDefaults.iconToggleButtonColors(
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        disabledContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
        checkedContentColor = MaterialTheme.colorScheme.primary
    ),
    content: @Composable () -> Unit
) = IconToggleButton(checked, onCheckedChange, modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp), enabled, colors, content = content)

/**
 * Filled icon button, circular by default. Its colours are fixed to primary and onPrimary, with
 * the same disabled tints as the filled text buttons.
 */
@Composable
fun RecorderFilledIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = CircleShape,
    content: @Composable () -> Unit
) = FilledIconButton(
    onClick,
    modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp),
    enabled,
    shape,
    IconButtonDefaults.filledIconButtonColors(
        containerColor = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary,
        disabledContainerColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
        disabledContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
    ),
    content = content
)

/**
 * Places a dialog's confirm button and optional dismiss button. confirmRole colours the confirm
 * slot, and the dismiss slot is always NEUTRAL.
 */
@Composable
fun RecorderDialogActions(
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    confirmRole: RecorderActionRole = RecorderActionRole.PRIMARY,
    horizontal: Boolean = true
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val fontScale = LocalConfiguration.current.fontScale
        // Minimum width per button, scaled by font size. At fontScale 1.3 each button needs
        // 114.4dp, so two buttons plus the 12dp gap need 240.8dp, and a 230dp-wide dialog stacks
        // them.
        val minActionWidth = 88.dp * fontScale
        // Stack vertically when requested, with large fonts, or when two buttons don't fit side by side
        val stacked = !horizontal || (fontScale > 1.5f) ||
            (dismissButton != null && maxWidth < minActionWidth * 2 + 12.dp)
        // A lone confirm button sits at the end in a box 96 to 220dp wide. The width flag is off,
        // so the button is not stretched across that box.
        if (dismissButton == null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                Box(Modifier.widthIn(min = 96.dp, max = 220.dp)) {
                    CompositionLocalProvider(LocalDialogActionWidth provides false) {
                        RecorderDialogActionsContent(confirmRole, confirmButton)
                    }
                }
            }
            // With no dismiss button, the stacked and row layouts below are skipped, so horizontal
            // and fontScale have no effect in this case.
            return@BoxWithConstraints
        }
        if (stacked) {
            // Stacked layout: confirm above dismiss. Each button is full width through the default
            // width flag, and height filling is off so each keeps its own height.
            @Composable fun Action(role: RecorderActionRole, block: @Composable () -> Unit) =
                CompositionLocalProvider(
                    LocalDialogActionRole provides role,
                    LocalDialogActionHeight provides false
                ) { block() }
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                Action(confirmRole, confirmButton)
                Action(RecorderActionRole.NEUTRAL, dismissButton)
            }
        } else {
            @Composable fun Action(role: RecorderActionRole, block: @Composable () -> Unit) =
                CompositionLocalProvider(
                    LocalDialogActionRole provides role,
                    LocalDialogActionHeight provides true
                ) { block() }
            // Side-by-side layout: dismiss left and confirm right, with equal widths from weight
            // 1. IntrinsicSize.Min sizes the row to the taller button, and the height flag with
            // fillMaxHeight makes both buttons match it, for example when one label wraps to two
            // lines.
            Row(
                Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                Box(Modifier.weight(1f).fillMaxHeight()) { Action(RecorderActionRole.NEUTRAL, dismissButton) }
                Box(Modifier.weight(1f).fillMaxHeight()) { Action(confirmRole, confirmButton) }
            }
        }
    }
}

/**
 * Gives the lone confirm button its role with height filling off; the width flag comes from the
 * caller.
 */
@Composable
private fun RecorderDialogActionsContent(
    confirmRole: RecorderActionRole,
    confirmButton: @Composable () -> Unit
) = CompositionLocalProvider(
    LocalDialogActionRole provides confirmRole,
    LocalDialogActionHeight provides false,
    content = confirmButton
)

/** How a button draws its role: a filled container, an outline, or text alone. */
private enum class ActionAppearance { FILLED, OUTLINED, TEXT }
