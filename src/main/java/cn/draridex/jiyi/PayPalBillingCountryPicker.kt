/*
 * Shows the name of the billing country whose code equals `country` in a read-only outlined field,
 * with a transparent clickable layer on top that opens a searchable dialog. The country list is
 * built once per locale and filtered against the typed query. Tapping a row reports its code
 * through onSelect and closes the dialog. The caller owns the selected code, while the open state
 * and query stay local.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

@Composable
fun PayPalBillingCountryPicker(
    country: String,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    val locale = LocalConfiguration.current.locales[0]
    // The list is rebuilt only when the first configured locale changes, so country names follow
    // the device language.
    val countries = remember(locale) { paypalBillingCountries(locale) }
    var expanded by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    val label = stringResource(R.string.paypal_card_country)
    // A code that matches no entry, including an empty one, leaves the field text empty.
    val currentCountry = countries.firstOrNull { it.code == country }
    val currentLabel = currentCountry?.name.orEmpty()
    Box(Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = currentLabel,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            readOnly = true,
            label = { Text(label) },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
            },
            singleLine = true,
        )
        // 使用透明点击层，避免只读 OutlinedTextField 吞掉选择点击。
        val fieldDescription = remember(currentLabel, label) {
            // With label "Country" and current name "France" this gives "Country: France". With no
            // match, only the label is read out.
            if (currentLabel.isEmpty()) label else "$label: $currentLabel"
        }
        val openPickerAction = remember {
            {
                // Clearing the query on every open makes the dialog start with the full list, even
                // if an earlier search was dismissed.
                query = ""
                expanded = true
            }
        }
        // matchParentSize sizes this layer to the text field without adding to the outer Box's
        // measured size.
        Box(
            modifier = Modifier
                .matchParentSize()
                .semantics(mergeDescendants = false) {
                    contentDescription = fieldDescription
                }
                .clickable(
                    enabled = enabled,
                    onClickLabel = label,
                    role = Role.Button,
                    onClick = openPickerAction,
                ),
        )
    }
    // If the field is disabled while open, this check hides the dialog but leaves expanded true,
    // so the dialog shows again once the field is re-enabled.
    if (expanded && enabled) {
        val filteredCountries = remember(countries, query) {
            filterBillingCountries(countries, query)
        }
        val onQueryChange = remember { { value: String -> query = value } }
        val searchPlaceholder = stringResource(R.string.paypal_country_search)
        val emptyText = stringResource(R.string.paypal_country_empty)
        val isEmpty = filteredCountries.isEmpty()
        val dismissPicker = remember { { expanded = false } }
        RecorderSearchablePickerDialog(
            title = label,
            query = query,
            onQueryChange = onQueryChange,
            searchPlaceholder = searchPlaceholder,
            emptyText = emptyText,
            empty = isEmpty,
            onDismiss = dismissPicker,
        ) {
            items(
                count = filteredCountries.size,
                key = { index -> filteredCountries[index].code },
                contentType = { _ -> null },
            ) { index ->
                val item = filteredCountries[index]
                RecorderPickerChoice(
                    title = item.name,
                    detail = item.english,
                    selected = item.code == country,
                    onClick = remember(onSelect, item) {
                        {
                            onSelect(item.code)
                            // The query is not cleared here, but the next open resets it.
                            expanded = false
                        }
                    },
                )
            }
        }
    }
}
