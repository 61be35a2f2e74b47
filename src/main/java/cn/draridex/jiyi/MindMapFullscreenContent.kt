/*
 * Lays out the full-screen mind map as a header with back, depth and download actions, then a
 * generated-content notice, then a canvas filling the remaining space. It keeps no state of its
 * own. The buttons only write to the MutableStates passed in or call download, and the owner of
 * those states reacts to them. visibleDepth is a plain Int, so a different depth reaches this
 * content only through a new instance.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

private class MindMapFullscreenContent(
    private val fullscreen: MutableState<Boolean>,
    private val root: MindMapNode,
    private val visibleDepth: Int,
    private val choosingDepth: MutableState<Boolean>,
    private val download: () -> Unit,
    private val saving: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize().safeDrawingPadding(),
            verticalArrangement = Arrangement.Top,
        ) {
            RecorderPageHeader(
                title = stringResource(R.string.mindmap),
                onBack = { fullscreen.value = false },
                backDescription = stringResource(R.string.mindmap_exit_fullscreen),
            ) {
                // This only opens the chooser; the depth value itself is changed by the chooser's
                // callback.
                MindMapDepthButton(visibleDepth) { choosingDepth.value = true }
                // Reading saving.value here recomposes this content when a save starts or ends, so
                // the button can reflect it.
                MindMapDownloadButton(saving.value, download)
            }
            Text(
                text = stringResource(R.string.aigc_generated_label),
                style = MaterialTheme.typography.bodySmall,
                color = recorderMuted,
                modifier = Modifier.padding(horizontal = 18.dp),
            )
            MindMapCanvas(
                root = root,
                interactionEnabled = true,
                modifier = Modifier.fillMaxWidth().weight(1f),
                maxDepth = visibleDepth,
            )
        }
    }
}
