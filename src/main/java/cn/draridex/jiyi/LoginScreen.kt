/*
 * Draws a stateless login form in Jetpack Compose. The caller owns the account text, password,
 * error, busy and locked values, and every edit or press goes back out through the lambdas.
 * Submission runs through one derived flag, canSubmit. Both the login button and the keyboard Done
 * action on the password field use it, so the two paths follow the same rule and drop focus before
 * onSubmit runs. The only local state is whether the password is shown. While busy, the fields and
 * the buttons drawn here are disabled; locked only blocks submission and replaces the error text
 * with a fixed message.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller must feed onUsername and onPassword results back into username and password, or the
 * fields will not change.
 */
@Composable
fun LoginScreen(username: String, password: String, error: String, busy: Boolean, locked: Boolean, showBack: Boolean,
    onUsername: (String) -> Unit, onPassword: (String) -> Unit, onSubmit: () -> Unit, onRegister: () -> Unit,
    onRecover: () -> Unit, onPolicy: () -> Unit, onBack: () -> Unit) {
    // visible starts false, so the password opens masked; remember keeps the choice across
    // recompositions but not after this screen leaves composition.
    RecorderStatusBar(recorderPale); var visible by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    // isNotBlank treats whitespace as empty: username "a" with password " " gives false, so
    // neither the button nor the Done key submits.
    val canSubmit = username.isNotBlank() && password.isNotBlank() && !busy && !locked
    // Shared by the Done key and the login button so both check canSubmit; a press while the
    // button looks enabled but the state has just changed is still rejected here.
    val requestSubmit = {
        if (canSubmit) {
            // Focus is dropped before onSubmit, so no field keeps keyboard focus while the request
            // runs.
            focusManager.clearFocus()
            onSubmit()
        }
    }
    Box(Modifier.fillMaxSize()) {
        LoginBackdrop()
        // imePadding shrinks this box by the open keyboard's height, so the maxHeight read below
        // is the space left above the keyboard.
        BoxWithConstraints(Modifier.fillMaxSize().imePadding()) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // The min height equals the visible height, so Arrangement.Center centres a short
                // form; a taller form grows past it and the outer verticalScroll lets it scroll.
                // The padding sits inside that minimum, and widthIn caps the form at 480dp on wide
                // screens.
                Column(Modifier.widthIn(max = 480.dp).fillMaxWidth().heightIn(min = this@BoxWithConstraints.maxHeight).padding(horizontal = 32.dp, vertical = 64.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.app_name), color = recorderDarkGreen, fontSize = 44.sp, lineHeight = 54.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    Text(stringResource(R.string.membership_headline), color = recorderMuted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(48.dp))
                    // One colour set for both fields; containers at 0.9 alpha let the backdrop
                    // show faintly through.
                    val fieldColors = OutlinedTextFieldDefaults.colors(focusedContainerColor = recorderSurface.copy(alpha = .9f),
                        unfocusedContainerColor = recorderSurface.copy(alpha = .9f), focusedBorderColor = recorderGreen,
                        unfocusedBorderColor = recorderMuted.copy(alpha = .24f), focusedLabelColor = recorderDarkGreen, unfocusedLabelColor = recorderMuted)
                    // The Next key moves focus down to the password field instead of submitting.
                    OutlinedTextField(username, onUsername, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(stringResource(R.string.account)) },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next, autoCorrectEnabled = false),
                        keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
                        singleLine = true, shape = RoundedCornerShape(16.dp), colors = fieldColors)
                    Spacer(Modifier.height(20.dp))
                    // The trailing icon flips visible. The drawable and description name the
                    // action a tap will take, so hide is shown while the text is visible.
                    OutlinedTextField(password, onPassword, Modifier.fillMaxWidth(), enabled = !busy, label = { Text(stringResource(R.string.account_pwd)) }, trailingIcon = {
                        RecorderIconButton(onClick = { visible = !visible }, enabled = !busy, content = {
                            Icon(
                                painter = painterResource(if (visible) R.drawable.ic_password_hide else R.drawable.ic_password_show),
                                contentDescription = stringResource(if (visible) R.string.login_hide_password else R.string.login_show_password),
                                modifier = Modifier.size(22.dp),
                                tint = recorderMuted
                            )
                        })
                    }, visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { requestSubmit() }),
                        singleLine = true, shape = RoundedCornerShape(16.dp), colors = fieldColors)
                    // Each button takes weight 1f, so the two split the row evenly minus the 8dp
                    // gap.
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        RecorderTextButton(onClick = onPolicy, modifier = Modifier.weight(1f), enabled = !busy) { Text(stringResource(R.string.login_privacy_policy)) }
                        RecorderTextButton(onClick = onRecover, modifier = Modifier.weight(1f), enabled = !busy) { Text(stringResource(R.string.account_forgot_password)) }
                    }
                    // locked overrides error: with locked true and error "timeout", only the
                    // busy-recording string is shown.
                    val message = if (locked) stringResource(R.string.account_busy_recording) else error
                    // A blank message draws neither the surface nor its 12dp spacer, so the layout
                    // closes up.
                    if (message.isNotBlank()) {
                        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.errorContainer.copy(alpha = .65f)) {
                            Text(message, modifier = Modifier.padding(14.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                        }
                        Spacer(Modifier.height(12.dp))
                    }
                    Spacer(Modifier.height(20.dp))
                    // loading follows busy, while enabled follows the full canSubmit rule.
                    RecorderActionButton(stringResource(R.string.account_login), requestSubmit, enabled = canSubmit, loading = busy)
                    Spacer(Modifier.height(24.dp))
                    RecorderTextButton(onClick = onRegister, enabled = !busy) { Text(stringResource(R.string.login_register)) }
                }
            }
        }
        // Placed in the outer Box after the scrolling content, so it draws on top at the top-left
        // and stays put while the form scrolls.
        if (showBack) BackButton(stringResource(R.string.account_back), enabled = !busy, onClick = onBack, modifier = Modifier.align(Alignment.TopStart).padding(18.dp))
    }
}
