/*
 * Menus, pickers and search fields shared by the screens: a dropdown menu on the recorder surface
 * with its items (a destructive item reads in the danger colour), a choice row for pickers, a
 * dialog with a search field over a lazy list of choices, a search field, and the floating button
 * that jumps to the latest item of a list.
 */
package cn.draridex.jiyi

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
fun RecorderDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        shape = RoundedCornerShape(14.dp),
        containerColor = recorderSurface,
        content = content,
    )
}

@Composable
fun RecorderDropdownMenuItem(
    text: @Composable () -> Unit,
    onClick: () -> Unit,
    enabled: Boolean = true,
    destructive: Boolean = false,
) {
    val color = if (destructive) RecorderDanger else recorderInk
    DropdownMenuItem(
        text = text,
        onClick = onClick,
        enabled = enabled,
        colors = MenuDefaults.itemColors(textColor = color, disabledTextColor = recorderMuted),
    )
}

/** One row of a picker: a radio mark, the title and an optional second line. */
@Composable
fun RecorderPickerChoice(title: String, detail: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = recorderInk, style = MaterialTheme.typography.bodyLarge)
            if (detail.isNotBlank()) Text(detail, color = recorderMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A dialog with a search field over the choices; emptyText shows in place of a list that is empty. */
@Composable
fun RecorderSearchablePickerDialog(
    title: String,
    query: String,
    onQueryChange: (String) -> Unit,
    searchPlaceholder: String,
    emptyText: String,
    empty: Boolean,
    onDismiss: () -> Unit,
    content: LazyListScope.() -> Unit,
) {
    RecorderDialogSurface(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                RecorderSearchField(query, onQueryChange, searchPlaceholder)
                if (empty) {
                    Text(emptyText, Modifier.padding(vertical = 16.dp), color = recorderMuted)
                } else {
                    LazyColumn(Modifier.heightIn(max = 420.dp), content = content)
                }
            }
        },
        confirmButton = { RecorderTextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
        dismissButton = null,
        confirmRole = RecorderActionRole.NEUTRAL,
        scrollBody = false,
    )
}

@Composable
fun RecorderSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        placeholder = { Text(label, color = recorderMuted) },
        leadingIcon = leading,
        trailingIcon = trailing,
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
    )
}

/** The round button over a list that scrolls it back to its newest item. */
@Composable
fun RecorderLatestButton(visible: Boolean, description: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    AnimatedVisibility(visible, modifier, enter = fadeIn(), exit = fadeOut()) {
        Surface(shape = CircleShape, color = recorderSurface, shadowElevation = 4.dp) {
            RecorderLatestButtonContent(onClick, description)
        }
    }
}
