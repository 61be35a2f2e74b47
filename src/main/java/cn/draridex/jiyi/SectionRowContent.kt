/*
 * Fills a lazy list with one fixed-width, full-height cell per RecordSection, keyed by
 * SectionKeySelector. The cell whose index equals centered.value is the active one: its title
 * turns dark green and semibold, and it is marked selected with the Tab role. Taps go to a
 * SectionTickAction built from the haptics, coroutine scope, userScrolling flag, rail list state,
 * jump callback and that cell's index and section. A 10dp canvas along the bottom of each cell
 * draws the rail marks with SectionRailDraw.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

internal class SectionRowContent(
	private val sections: List<RecordSection>,
	private val itemWidth: Dp,
	private val centered: State<Int>,
	private val haptics: RecordSectionHaptics,
	private val scope: CoroutineScope,
	private val userScrolling: MutableState<Boolean>,
	private val rail: LazyListState,
	private val jump: State<(RecordSection) -> Unit>,
	private val pointerColor: Color,
	private val tickColor: Color
) : (LazyListScope) -> Unit {
	override fun invoke(
		lazyListScope: LazyListScope
	) {
		val sections = sections
		// centered.value is read inside each item's composable, so a change of the centred index
		// recomposes the cells and moves the active styling and selection.
		lazyListScope.itemsIndexed(
			items = sections,
			key = SectionKeySelector
		) { index, section ->
			val isActive = index == centered.value
			// Every cell gets the same itemWidth, so cell positions along the rail depend only on
			// index.
			Box(
				modifier = Modifier
					.width(itemWidth)
					.fillMaxHeight()
					.selectable(
						selected = isActive,
						role = Role.Tab,
						onClick = SectionTickAction(
							haptics,
							scope,
							userScrolling,
							rail,
							index,
							section,
							jump
						)
					),
				contentAlignment = Alignment.Center
			) {
				// The title is capped at two lines with an ellipsis, so long titles cannot grow
				// past the cell's fixed width and full height.
				Text(
					text = stringResource(section.titleRes),
					modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp),
					color = if (isActive) recorderDarkGreen else recorderMuted,
					fontSize = 12.sp,
					fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
					textAlign = TextAlign.Center,
					lineHeight = 15.sp,
					maxLines = 2,
					overflow = TextOverflow.Ellipsis
				)
				// The canvas is aligned to the bottom centre of the Box, so it overlays the cell's
				// lower 10dp.
				Canvas(
					modifier = Modifier
						.fillMaxWidth()
						.height(10.dp)
						.align(Alignment.BottomCenter),
					onDraw = remember(
						pointerColor,
						tickColor
					) {
						// remember keyed on both colours keeps one SectionRailDraw per cell across
						// recompositions and builds a new one only when a colour changes.
						SectionRailDraw(
							tickColor,
							pointerColor
						)
					}
				)
			}
		}
	}
}
