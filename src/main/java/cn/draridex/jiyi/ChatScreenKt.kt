/*
 * Builds the chat screen: a reversed message list sits above a bottom input area that slides in
 * and out, and the list follows the newest content until the user drags it away. Messages are
 * turned into reading rows off the main thread. Rows of the answer still being revealed are hidden
 * until the reveal limit reaches them, and the rest go to the LazyColumn. The flags for following
 * the newest content, the distance scrolled away from it and the input bar's visibility are shared
 * by the scroll, gesture and effect code. Small helpers draw the back-to-latest button, the header
 * and the faded list edges.
 */
package cn.draridex.jiyi

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the conversation and input area. Attachments and file-reading state come from the
 * RecorderViewModel, while messages, busy state and callbacks come from the caller.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ChatScreen(
    messages: List<ChatMessage>,
    noteCount: Int,
    busy: Boolean,
    onSend: (String) -> Unit,
    onCitation: (ChatCitation) -> Unit = {},
    onRetry: (String) -> Unit = {},
    showHeader: Boolean = true,
    attachmentDrawer: ChatAttachmentDrawerState = remember { ChatAttachmentDrawerState() },
    onLoginRequested: (() -> Unit)? = null,
    onOpenAttachmentPool: (() -> Unit)? = null,
    topContentPadding: Dp = 16.dp,
) {
    // Resolved from the current ViewModel store owner, so it is shared with other screens under
    // the same owner rather than created per call.
    val model: RecorderViewModel = androidx.lifecycle.viewmodel.compose.viewModel()
    val attachments by model.attachments.collectAsState()
    val readingFiles by model.readingFiles.collectAsState()
    var draft by rememberSaveable { mutableStateOf("") }
    val context = androidx.compose.ui.platform.LocalContext.current
    var showBar by remember { mutableStateOf(true) }
    // Starting estimate until onSizeChanged measures the real input area. It drives the list's
    // bottom padding and the latest button's offset.
    var composerHeight by remember { mutableStateOf(56.dp + ChatComposerVerticalPadding * 2) }
    val density = LocalDensity.current
    // 键盘弹出、附件抽屉展开、已有附件或正在读取文件时，输入栏固定显示。
    val composerVisible = WindowInsets.isImeVisible || attachmentDrawer.expanded || attachments.isNotEmpty() || readingFiles
    // The pointerInput(Unit) gesture loop is never restarted, so it reads the pinned flag through
    // this updated state instead of a captured value.
    val composerPinned by rememberUpdatedState(newValue = composerVisible)
    // The input bar shows when the last drag direction asked for it or when something pins it.
    val composerStay = showBar || composerVisible

    val listState = rememberLazyListState()
    val focusManager = LocalFocusManager.current
    val keyboard = androidx.compose.ui.platform.LocalSoftwareKeyboardController.current

    // 点到消息区空白就收起键盘。
    val dismissKeyboard = {
        focusManager.clearFocus()
        keyboard?.hide()
    }
    val reveal = rememberAnswerReveal(messages)
    // Rebuilt on Dispatchers.Default whenever messages or recorderDarkMode change. Until the first
    // build finishes, the list has no rows.
    val readingRows by produceState(initialValue = emptyList<ChatReadingRow>(), messages, recorderDarkMode) {
        value = withContext(Dispatchers.Default) { chatReadingRows(messages) }
    }
    val activeAnswerId = reveal.activeId
    // Only the rows of the answer being revealed. The list is empty when no answer is active.
    val activeRows = remember(readingRows, activeAnswerId) {
        if (activeAnswerId == null) emptyList() else readingRows.filter { it.message.id == activeAnswerId }
    }
    // 正在揭示的答复里还没揭示到的行数。
    val hiddenActiveRows by remember(activeRows, reveal) {
        // Rows are compared with the reveal limit by their offset. The hidden ones are those
        // before the first row whose offset is below the limit. Example: offsets 120, 60, 0 with
        // limit 80 give first shown index 1, so one row is hidden. With a limit of 0 no row
        // qualifies and all of them are hidden. A limit at or past the content length hides
        // nothing.
        derivedStateOf {
            val message = activeRows.firstOrNull()?.message ?: return@derivedStateOf 0
            val cap = reveal.limit(message)
            if (cap >= message.content.length) return@derivedStateOf 0
            val firstShown = activeRows.indexOfFirst { it.offset < cap }
            if (firstShown < 0) activeRows.size else firstShown
        }
    }
    // When nothing is hidden, the full row list is returned unchanged. Otherwise the hidden keys
    // go into a set and those rows are filtered out.
    val displayRows = remember(readingRows, activeRows, hiddenActiveRows) {
        if (hiddenActiveRows == 0) return@remember readingRows
        val hidden = activeRows.take(hiddenActiveRows).mapTo(HashSet()) { it.key }
        readingRows.filter { it.key !in hidden }
    }
    // Key of the first row of the active answer that is shown. It is null when there is no active
    // answer or every row is still hidden, because getOrNull then runs past the end.
    val newestVisibleBlockKey = activeRows.getOrNull(hiddenActiveRows)?.key
    val scope = rememberCoroutineScope()
    // Holds the id of the answer being retried, from the start of its fade-out until the retry
    // call returns.
    var pendingAnswerId by remember { mutableStateOf<String?>(null) }
    // Alpha applied to the retried answer's rows. It rests at 1 and animates to 0 during a retry.
    val underlapProgress = remember { Animatable(1f) }
    // The retry coroutine outlives the composition that launched it, so it reads the busy flag and
    // callback through updated state.
    val currentBusy by rememberUpdatedState(busy)
    val currentRetry by rememberUpdatedState(onRetry)
    // A pending retry blocks interaction just as a busy answer does.
    val interactionBusy = busy || pendingAnswerId != null

    val userDraggingList by listState.interactionSource.collectIsDraggedAsState()

    // 是否继续贴住最新内容：手指一拖就关掉，停稳在列表首项时重新打开。
    var followLatest by rememberSaveable { mutableStateOf(false) }

    // 离最新内容滚开的距离；超过一屏才显示回到最新的按钮。
    var contentSince by rememberSaveable { mutableFloatStateOf(0f) }
    // True only once the list has been scrolled more than one viewport height away. Example:
    // viewport 800 px and 900 px scrolled gives true. Before the first layout the height is 0, so
    // the result stays false.
    val abandonedLatest by remember {
        derivedStateOf {
            val span = listState.layoutInfo.viewportSize.height
            span > 0 && contentSince > span
        }
    }
    val leftLatest = remember {
        object : androidx.compose.ui.input.nestedscroll.NestedScrollConnection {
            override fun onPostScroll(
                consumed: androidx.compose.ui.geometry.Offset,
                available: androidx.compose.ui.geometry.Offset,
                source: androidx.compose.ui.input.nestedscroll.NestedScrollSource,
            ): androidx.compose.ui.geometry.Offset {
                // Adds up what the list actually consumed and clamps the total at zero, so
                // scrolling back past the start cannot go negative. Returning Zero leaves the rest
                // of the scroll to parents.
                contentSince = (contentSince + consumed.y).coerceAtLeast(0f)
                return androidx.compose.ui.geometry.Offset.Zero
            }
        }
    }

    // Any user drag stops following, even if the drag ends back at the newest item.
    LaunchedEffect(userDraggingList) {
        if (userDraggingList) followLatest = false
    }

    // With reverseLayout, item 0 at offset 0 means the newest content is fully in view at the
    // bottom.
    val reachedLatest by remember {
        derivedStateOf {
            listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0
        }
    }
    // Waits until scrolling stops, so a fling that only passes through item 0 does not turn
    // following back on. It also resets the scrolled distance.
    LaunchedEffect(listState.isScrollInProgress, reachedLatest) {
        if (!listState.isScrollInProgress && reachedLatest) {
            followLatest = true
            contentSince = 0f
        }
    }

    // 贴住最新时，内容变化后滚回首项，并随揭示进度继续贴住。
    LaunchedEffect(messages.size, busy, followLatest, displayRows.firstOrNull()?.key) {
        // The effect restarts on new messages, busy changes, follow changes or a new bottom row.
        // It scrolls only while following and not dragging, and there is nothing to do when the
        // list is empty and idle.
        if (!followLatest || userDraggingList) return@LaunchedEffect
        if (messages.isEmpty() && !busy) return@LaunchedEffect
        // 反向列表：最新一行永远是 0。
        listState.scrollToItem(0)
        // This collect never finishes by itself. It keeps the list at item 0 each time the active
        // answer changes, until one of the effect's keys restarts it.
        snapshotFlow { reveal.activeId }
            .collect {
                if (!userDraggingList) listState.scrollToItem(0)
            }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        if (showHeader) {
            // The backdrop is drawn only when the header is shown.
            LoginBackdrop()
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .dismissChatDrawerOutside(attachmentDrawer)
        ) {
            if (showHeader) {
                ChatHeader(noteCount)
            }
            // The note scope control appears only before the first message and is disabled during
            // a send or retry.
            if (messages.isEmpty()) NoteScopeButton(model, !interactionBusy)
            // Takes the height left under the header and clips the sliding input bar and latest
            // button to this area.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clipToBounds(),
            ) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .fadeChatEdges(
                            fadeTop = listState.canScrollForward,
                            fadeBottom = listState.canScrollBackward,
                        )
                        // 累计滚开最新内容的距离。
                        .nestedScroll(leftLatest)
                        // 拖动方向决定未固定的输入栏是否显示。
                        .pointerInput(Unit) {
                            // Reads events in the Initial pass without requiring them to be
                            // unconsumed, so the drag is seen before the list consumes it. The
                            // loop follows the first pointer until it lifts or disappears.
                            awaitEachGesture {
                                val down = awaitFirstDown(
                                    requireUnconsumed = false,
                                    pass = PointerEventPass.Initial,
                                )
                                var lastY = down.position.y
                                while (true) {
                                    val event = awaitPointerEvent(PointerEventPass.Initial)
                                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                    if (!change.pressed) break
                                    val dy = change.position.y - lastY
                                    lastY = change.position.y
                                    // Example: the finger moves from y 500 to 480, so dy is -20
                                    // and the bar shows. A downward move hides it, but only when
                                    // nothing pins it.
                                    if (!composerPinned && dy != 0f) showBar = dy < 0f
                                }
                            }
                        }
                        .pointerInput(focusManager, keyboard) {
                            // Tapping blank list space clears focus and hides the keyboard. The
                            // detector restarts when the focus manager or keyboard controller
                            // changes.
                            detectTapGestures(onTap = { dismissKeyboard() })
                        },
                    state = listState,
                    contentPadding = PaddingValues(
                        start = 14.dp,
                        top = topContentPadding,
                        end = 14.dp,
                        bottom = composerHeight + 16.dp,
                    ),
                    reverseLayout = true,
                    verticalArrangement = Arrangement.spacedBy(0.dp),
                ) {
                    // The empty-state placeholder appears only when there are no messages and no
                    // answer is pending.
                    if (messages.isEmpty() && !busy) {
                        item {
                            EmptyChat(noteCount)
                        }
                    }
                    if (busy) {
                        // Placed before the rows, so in the reversed layout the waiting cursor
                        // sits at the bottom, below the newest row.
                        item(key = "answer-waiting") { SearchingBubble(readingFiles, model.qaProgress.collectAsState().value) }
                    }
                    // Stable row keys let rows keep their state while rows are inserted above or
                    // below them.
                    items(displayRows, key = { it.key }, contentType = { "reading-row" }) { row ->
                        ChatReadingItem(
                            row = row,
                            reveal = reveal,
                            isNewest = row.key == newestVisibleBlockKey,
                            retiringAlpha = if (row.message.id == pendingAnswerId) underlapProgress.value else 1f,
                            onCitation = onCitation,
                            enabled = !interactionBusy,
                            onRetry = {
                                if (!currentBusy && pendingAnswerId == null && canRequestAnswer(onLoginRequested, context)) {
                                    val id = row.message.id
                                    pendingAnswerId = id
                                    scope.launch {
                                        underlapProgress.animateTo(0f)
                                        currentRetry(id)
                                        pendingAnswerId = null
                                        underlapProgress.snapTo(1f)
                                    }
                                }
                            },
                        )
                    }
                }
                // Shown only when not following, not at the newest item and more than a viewport
                // away. Its icon follows whether the input bar is visible.
                ChatLatestButton(
                    visible = !followLatest && !reachedLatest && abandonedLatest,
                    busy = composerStay,
                    composerHeight = composerHeight,
                    modifier = Modifier.align(Alignment.BottomCenter),
                ) {
                    scope.launch {
                        // Jumps straight to the newest item before following resumes, so the
                        // follow effect starts from item 0.
                        listState.scrollToItem(0)
                        followLatest = true
                    }
                }
                // The input area slides in from its own height below the edge and slides back out
                // the same way.
                androidx.compose.animation.AnimatedVisibility(
                    visible = composerStay,
                    modifier = Modifier.align(Alignment.BottomCenter),
                    enter = slideInVertically(tween(180)) { it },
                    exit = slideOutVertically(tween(160)) { it },
                ) {
                    // The measured pixel height is converted to dp and feeds both the list padding
                    // and the latest button offset.
                    Column(modifier = Modifier.fillMaxWidth().onSizeChanged { composerHeight = with(density) { it.height.toDp() } }) {
                        if (attachments.isNotEmpty()) {
                            ChatAttachmentChips(
                                attachments = attachments,
                                // 发送中不允许删附件。
                                onRemove = if (busy) null else model::removeChatAttachment,
                            )
                        }
                        // Sending goes through the bar's onSend, which calls the caller's onSend.
                        // Picked files go to the model's addChatAttachments.
                        ChatInputBar(
                            hasAttachments = attachments.isNotEmpty(),
                            onSelectFiles = model::addChatAttachments,
                            value = draft,
                            busy = interactionBusy,
                            onValueChange = { draft = it },
                            onSend = {
                                if (!busy && canRequestAnswer(onLoginRequested, context)) {
                                    // The draft is copied before it is cleared. Sending needs
                                    // non-blank text or at least one attachment, and it turns
                                    // following back on so the reply stays in view.
                                    val text = draft
                                    if (text.isNotBlank() || attachments.isNotEmpty()) {
                                        draft = ""
                                        followLatest = true
                                        onSend(text)
                                    }
                                }
                            },
                            onOpenAttachmentPool = onOpenAttachmentPool,
                            drawerState = attachmentDrawer,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ChatLatestButton(
    visible: Boolean,
    busy: Boolean,
    composerHeight: Dp,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // A 50 percent corner radius gives a pill shape at any width.
    val shape = RoundedCornerShape(50)
    androidx.compose.animation.AnimatedVisibility(
        visible = visible,
        enter = androidx.compose.animation.slideInVertically(tween(180)) { it },
        exit = androidx.compose.animation.slideOutVertically(tween(160)) { it },
        modifier = modifier,
    ) {
        // The bottom padding lifts the button just above the input area. Clicks show no ripple
        // because the indication is null.
        Box(
            Modifier
                .padding(bottom = composerHeight + 12.dp)
                .height(36.dp)
                .clip(shape)
                .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClick,
                )
                .padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The busy parameter here receives whether the input bar is shown. A down arrow with
            // the back-to-input label appears then, and the up arrow otherwise.
            Icon(
                if (busy) Icons.Default.KeyboardArrowDown else Icons.Default.KeyboardArrowUp,
                contentDescription = if (busy) "返回输入框" else stringResource(R.string.motion_latest),
                tint = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}

@Composable
private fun ChatHeader(
    noteCount: Int,
) {
    // Shows the app name as one bold line. The noteCount parameter is not read here.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, end = 14.dp, top = 6.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.app_name),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
        )
    }
}

/**
 * DstIn keeps the drawn content only where the gradient is opaque, so the edges fade to
 * transparent over 42 dp. For a list shorter than the fade, the bottom gradient's start is clamped
 * to 0.
 */
private fun Modifier.fadeChatEdges(fadeTop: Boolean, fadeBottom: Boolean): Modifier {
    val fade = 42.dp
    return graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen).drawWithContent {
        drawContent()
        if (fadeTop) {
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(Color.Transparent, Color.Black),
                    startY = 0f,
                    endY = fade.toPx(),
                ),
                blendMode = BlendMode.DstIn,
                size = size,
            )
        }
        if (fadeBottom) {
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(Color.Black, Color.Transparent),
                    startY = (size.height - fade.toPx()).coerceAtLeast(0f),
                    endY = size.height,
                ),
                blendMode = BlendMode.DstIn,
                size = size,
            )
        }
    }
}
