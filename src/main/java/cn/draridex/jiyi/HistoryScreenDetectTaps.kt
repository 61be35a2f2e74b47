/*
 * Handles taps inside a pointer-input block. On each tap it increments two shared integer counters
 * rather than setting flags, so every tap yields a fresh value even if the previous one was never
 * consumed.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Suspends while the pointer-input block is active, since detectTapGestures keeps listening until
 * its coroutine is cancelled.
 */
internal suspend fun PointerInputScope.detectDismissTaps(dismissTitleEditState: MutableState<Int>, selectionResetKeyState: MutableState<Int>) {
                        detectTapGestures(
                            onTap = {
                                dismissTitleEditState.value++
                                selectionResetKeyState.value++
                            },
                        )
                    }
