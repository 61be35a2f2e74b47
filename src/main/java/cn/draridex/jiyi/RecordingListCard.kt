/*
 * Draws one recording as a Material card: a row with a coloured category tile, title, meta line
 * and overflow button, or, when grid is set, a tile where the title and meta drop below the icon.
 * The public composable first works out the icon, its colour and the localized date, duration and
 * category text from its parameters. It keeps two local flags, the overflow menu and its category
 * submenu, and passes them with their setters and the callbacks to recordingListCardMenu. An
 * unconfirmed transcription switches the card to the primary colour with white text and adds
 * recordingListCardActions below. Long records add up to three overview titles and a count, and
 * extra is always drawn last.
 */
package cn.draridex.jiyi

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only name, startedAt, durationMs, preview and onDelete are required; everything else has a
 * default, so callers usually pass the rest by name. A null onOpen leaves the card without a click
 * target, and onCategory, onShareAudio and onDeferTranscription are passed on as given, null or
 * not.
 */
@Composable
fun RecordingListCard(
    name: String,
    startedAt: Long,
    durationMs: Long,
    preview: String,
    onDelete: () -> Unit,
    deleteEnabled: Boolean = true,
    onOpen: (() -> Unit)? = null,
    category: RecordingCategory = RecordingCategory.OTHER,
    onReprocess: () -> Unit = {},
    onCategory: ((RecordingCategory) -> Unit)? = null,
    modifier: Modifier = Modifier,
    titleModifier: Modifier = Modifier,
    subtitle: String = "",
    useSubtitle: Boolean = true,
    transcriptionConfirmed: Boolean = true,
    onShareAudio: (() -> Unit)? = null,
    reprocessAvailable: Boolean = true,
    onDeferTranscription: (() -> Unit)? = null,
    transcriptionLabel: Int? = null,
    timeZoneId: String? = null,
    categoryLabel: String? = null,
    overviewCategory: Boolean = false,
    longRecord: Boolean = false,
    overviewTitles: List<String> = emptyList(),
    overviewCount: Int? = null,
    grid: Boolean = false,
    aiSubtitle: Boolean = false,
    dateFormatter: RecordingCardDateFormatter? = null,
    extra: @Composable () -> Unit = {}
) {
    // Both flags live only as long as this card stays in the composition, so an open menu does not
    // survive the card leaving the list.
    val menuState = remember { mutableStateOf(false) }
    var menu by menuState
    val categoryMenuState = remember { mutableStateOf(false) }
    var categoryMenu by categoryMenuState
    // overviewCategory overrides category for the icon, colour and default name. For example,
    // overviewCategory = true with category MEETING still gets the long-recording icon and the
    // teal colour.
    val categoryIconRes = when {
        overviewCategory -> R.drawable.ic_category_long_recording
        else -> when (category) {
            RecordingCategory.MEETING -> R.drawable.ic_category_meeting
            RecordingCategory.PHONE -> R.drawable.ic_category_phone
            RecordingCategory.CLASSROOM -> R.drawable.ic_category_classroom
            RecordingCategory.INTERVIEW -> R.drawable.ic_nav_record
            RecordingCategory.OTHER -> R.drawable.ic_chat_new
        }
    }
    // The target colour passes through adaptiveColor and is animated over 180 ms, so a category
    // change fades the tile instead of jumping.
    val categoryIconColor by animateColorAsState(
        targetValue = adaptiveColor(
            if (overviewCategory) Color(0xFF087F8C) else when (category) {
                RecordingCategory.MEETING -> Color(0xFFFF526F)
                RecordingCategory.PHONE -> Color(0xFF6974D8)
                RecordingCategory.CLASSROOM -> Color(0xFF20BB8A)
                RecordingCategory.INTERVIEW -> Color(0xFF288EF5)
                RecordingCategory.OTHER -> Color(0xFFF5AA35)
            }
        ), animationSpec = tween(180), label = "categoryColor"
    )
    // A non-null categoryLabel is used as it stands and the string resource is skipped; the same
    // name is also the icon's content description.
    val categoryName = categoryLabel
        ?: stringResource(if (overviewCategory) R.string.category_long_recording else category.labelRes)
    // The first configured locale is a remember key below, so a language change rebuilds the date
    // and duration text.
    val locale = LocalConfiguration.current.locales[0]
    // Only a positive timestamp is formatted; 0 or a negative value shows the unknown string. With
    // no dateFormatter passed, a new one is built for the current locale. Because dateFormatter is
    // also a key, passing a fresh instance on every recomposition reruns the formatting each time.
    val dateText = if (startedAt > 0) {
        remember(startedAt, timeZoneId, locale, dateFormatter) {
            (dateFormatter ?: RecordingCardDateFormatter(locale)).format(startedAt, timeZoneId)
        }
    } else {
        stringResource(R.string.recording_unknown)
    }
    // Zero counts as a real duration and goes through recordingTime; only a negative value shows
    // the unknown string.
    val durationText = if (durationMs >= 0) remember(durationMs, locale) {
        recordingTime(durationMs)
    } else {
        stringResource(R.string.recording_unknown)
    }
    // Converts 16sp through the current density and font scale, so the overview title rows are
    // exactly one 16sp line high; at font scale 1.3 that is 20.8dp.
    val titleLineHeightDp = with(LocalDensity.current) { 16.sp.toDp() }
    // White text is needed on the unconfirmed card because its container is recorderPrimary rather
    // than recorderSurface.
    val contentColor = if (transcriptionConfirmed) recorderInk else Color.White
    val secondaryColor = if (transcriptionConfirmed) recorderMuted else Color.White

    // Tonal elevation is set to 0dp, so the card is set apart only by its container colour.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onOpen != null) Modifier.clickable(onClick = onOpen) else Modifier),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (transcriptionConfirmed) recorderSurface else recorderPrimary,
            contentColor = contentColor
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 12.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .background(categoryIconColor, RoundedCornerShape(11.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(categoryIconRes),
                        contentDescription = categoryName,
                        modifier = Modifier.size(24.dp),
                        tint = Color.White
                    )
                }
                // In grid mode the weighted spacer pushes the menu button to the far end, and the
                // title and meta are drawn under the row instead.
                if (grid) {
                    Spacer(modifier = Modifier.weight(1f))
                } else {
                    Spacer(modifier = Modifier.width(12.dp))
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        // The title may wrap without limit only when a non-blank subtitle is in
                        // use and the record is not long; otherwise it is cut to one line with an
                        // ellipsis.
                        Text(
                            text = recordingListTitle(name, subtitle, useSubtitle),
                            modifier = titleModifier,
                            color = contentColor,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 23.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = if (longRecord || !useSubtitle || subtitle.isBlank()) {
                                1
                            } else {
                                Int.MAX_VALUE
                            }
                        )
                        // Duration, date and category fill one format string, cut to two lines, or
                        // one for long records.
                        Text(
                            text = stringResource(
                                R.string.recording_card_meta_category,
                                durationText,
                                dateText,
                                categoryName
                            ),
                            color = secondaryColor,
                            fontSize = 11.sp,
                            lineHeight = 16.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = if (longRecord) 1 else 2
                        )
                        // The generated-content label follows the same test as the subtitle
                        // itself: aiSubtitle, useSubtitle and a non-blank subtitle must all hold.
                        if (aiSubtitle && useSubtitle && subtitle.isNotBlank()) {
                            Text(
                                text = stringResource(R.string.aigc_generated_label),
                                color = secondaryColor,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
                Box {
                    // Closing the category submenu before opening the menu means it always opens
                    // at its top level.
                    RecorderIconButton(onClick = {
                        categoryMenu = false
                        menu = true
                    }) {
                        RecordingMoreIconContent(secondaryColor)()
                    }
                    RecorderDropdownMenu(
                        expanded = menu,
                        onDismissRequest = { menu = false }
                    ) {
                        // Arguments are positional, so their order must match
                        // recordingListCardMenu's parameter list. The two setter lambdas let the
                        // menu switch its submenu and close itself.
                        RecorderDropdownMenuContent(
                                reprocessAvailable,
                                onReprocess,
                                deleteEnabled,
                                onShareAudio,
                                onCategory,
                                onDelete,
                                categoryMenuState,
                                menuState,
                                transcriptionLabel,
                                transcriptionConfirmed
                        )(this)
                    }
                }
            }
            // The grid title gets up to three lines; the grid meta line sets no maxLines and may
            // wrap freely.
            if (grid) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = recordingListTitle(name, subtitle, useSubtitle),
                    modifier = titleModifier,
                    color = contentColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 23.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3
                )
                Spacer(modifier = Modifier.height(5.dp))
                Text(
                    text = stringResource(
                        R.string.recording_card_meta_category,
                        durationText,
                        dateText,
                        categoryName
                    ),
                    color = secondaryColor,
                    fontSize = 11.sp,
                    lineHeight = 16.sp
                )
            }
            if (grid && aiSubtitle && useSubtitle && subtitle.isNotBlank()) {
                Text(
                    text = stringResource(R.string.aigc_generated_label),
                    color = secondaryColor,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The block shows only for long records that have titles or a count. With five titles,
            // take(3) keeps three: the first two get full-width rows and the third shares the
            // bottom row with the count.
            if (longRecord && (overviewTitles.isNotEmpty() || overviewCount != null)) {
                Spacer(modifier = Modifier.height(8.dp))
                val visibleTitles = overviewTitles.take(3)
                // dropLast(1) keeps the last visible title out, because it is drawn in the Row
                // below beside the count.
                visibleTitles.dropLast(1).forEach { title ->
                    RecordingOverviewCardTitle(
                        title = title,
                        color = secondaryColor,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(titleLineHeightDp)
                    )
                }
                // Bottom alignment lines the count text up with the foot of the last title row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    val lastTitle = visibleTitles.lastOrNull()
                    if (lastTitle != null) {
                        RecordingOverviewCardTitle(
                            title = lastTitle,
                            color = secondaryColor,
                            modifier = Modifier
                                .weight(1f)
                                .height(titleLineHeightDp)
                        )
                    } else {
                        // With no titles but a count, the weighted spacer pushes the count to the
                        // end of the row.
                        Spacer(modifier = Modifier.weight(1f))
                    }
                    overviewCount?.let {
                        Text(
                            text = stringResource(R.string.chapters_count, it),
                            color = secondaryColor,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
            // A blank preview adds neither the text nor its spacing.
            if (preview.isNotBlank()) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = preview,
                    color = contentColor,
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
            // The action row appears when transcription is unconfirmed or a defer callback exists.
            // FlowRow wraps the buttons onto new lines when they do not fit the width.
            if (!transcriptionConfirmed || onDeferTranscription != null) {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    RecorderFlowRowContent(
                        transcriptionConfirmed,
                        reprocessAvailable,
                        onReprocess,
                        deleteEnabled,
                        onDeferTranscription,
                        transcriptionLabel
                    )(this)
                }
            }
            // Caller content is drawn inside the padded column, below everything else.
            extra()
        }
    }
}

/**
 * Single-line, ellipsized title for the overview list. Font padding is turned off so the 16sp line
 * height fits the fixed height the caller gives from titleLineHeightDp without extra top and
 * bottom space.
 */
@Composable
private fun RecordingOverviewCardTitle(title: String, color: Color, modifier: Modifier) {
    Text(
        text = title,
        modifier = modifier,
        color = color,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.bodySmall.copy(
            platformStyle = PlatformTextStyle(includeFontPadding = false)
        )
    )
}
