/*
 * Decides when it runs: if the card state reads connected, the model unbinds the device;
 * otherwise, the supplied unbind callback runs.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.State

internal class UnbindDeviceAction(private val model: RecordingCardModel, private val unbind: () -> Unit, private val state: State<CardUiState>) : () -> Unit { override fun invoke() {
                        if (uiState(state).connected) model.unbindDevice() else unbind()
                    } }
