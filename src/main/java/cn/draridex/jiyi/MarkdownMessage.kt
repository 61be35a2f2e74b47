/*
 * Parses a small Markdown subset into blocks and draws them with Compose, revealing a message
 * progressively by character count. markdownBlocks walks the source line by line and turns it into
 * MarkdownBlock values. markdownInline styles a block's text as bold, monospace, italic or link
 * spans. CitationMarkdownText replaces citation markers with pill-shaped inline content.
 * MarkdownMessage uses the given prepared blocks or parses the source itself, then shares
 * visibleCharacters across the blocks in order, so a later block appears only once the earlier
 * ones have used up their share.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each loop pass consumes one or more lines. A code fence with no closing fence takes every
 * remaining line into one code block.
 */
internal fun markdownBlocks(source: String): List<MarkdownBlock> = buildList {
    val lines = source.replace("\r\n", "\n").lines()
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        if (line.isBlank()) { i++; continue }
        if (line.trimStart().startsWith("```")) {
            val content = mutableListOf<String>(); i++
            while (i < lines.size && !lines[i].trimStart().startsWith("```")) { content += lines[i]; i++ }
            // The closing fence is skipped only when one was found. The fence line's info text
            // after the backticks is dropped.
            if (i < lines.size) i++; add(MarkdownBlock(kind = "code", text = content.joinToString("\n")))
        } else if (i + 1 < lines.size && line.contains('|') && divider(lines[i + 1])) {
            // A table needs a line with a pipe followed by a divider line. i += 2 skips both, and
            // the divider is not stored. Body rows run until a blank line or a line without a
            // pipe.
            val rows = mutableListOf(cells(line)); i += 2
            while (i < lines.size && lines[i].isNotBlank() && lines[i].contains('|')) { rows += cells(lines[i]); i++ }
            add(MarkdownBlock(kind = "table", rows = rows))
        } else {
            // Only one to six hashes followed by whitespace make a heading, and level is the hash
            // count, so "####### x" becomes plain text.
            val heading = Regex("^(#{1,6})\\s+(.+)$").find(line)
            when {
                heading != null -> add(MarkdownBlock(kind = "heading", text = heading.groupValues[2], level = heading.groupValues[1].length))
                // The backreference requires three or more of the same character, with spaces
                // allowed between them: "- - -" is a rule, "-*-" is not. This check runs before
                // the bullet case, so "* * *" never becomes a bullet.
                line.trim().matches(Regex("([-*_])(?:\\s*\\1){2,}")) -> add(MarkdownBlock(kind = "rule"))
                // Needs "> " with the space; ">x" stays plain text. Each quote block covers only
                // one line.
                line.trimStart().startsWith("> ") -> add(MarkdownBlock(kind = "quote", text = line.trimStart().drop(2)))
                // drop(2) removes the marker and one whitespace character, so "-   x" keeps two
                // leading spaces after the bullet.
                line.trimStart().matches(Regex("[-*+]\\s+.*")) -> add(MarkdownBlock(kind = "text", text = "•  ${line.trimStart().drop(2)}"))
                else -> add(MarkdownBlock(kind = "text", text = line))
            }
            i++
        }
    }
}

/**
 * Outer pipes are stripped, then the line is split on pipes without a preceding backslash, and
 * escaped pipes are restored. For example, "| a | b\|c |" gives ["a", "b|c"].
 */
private fun cells(line: String) = line.trim().trim('|').split(Regex("(?<!\\\\)\\|")).map { it.trim().replace("\\|", "|") }
/**
 * Every cell must be at least three dashes, with optional colons at either end. "|---|:--:|"
 * passes and "--" fails.
 */
private fun divider(line: String) = cells(line).all { it.matches(Regex(":?-{3,}:?")) }

internal fun markdownInline(text: String): AnnotatedString = buildAnnotatedString {
    // Bold alternatives come before the single-star italic, so "**x**" is bold, not italic around
    // "*x*". Groups 5 and 6 are a link's label and target.
    val pattern = Regex("\\*\\*(.+?)\\*\\*|__(.+?)__|`([^`]+)`|\\*([^*]+)\\*|\\[([^]]+)]\\(([^)]+)\\)")
    var cursor = 0
    pattern.findAll(text).forEach { match ->
        append(text.substring(cursor, match.range.first))
        // The first non-empty group becomes the shown text. For links that is the label, so the
        // target in group 6 never appears.
        val body = match.groupValues.drop(1).first { it.isNotEmpty() }
        val start = length
        append(body)
        addStyle(when {
            match.groupValues[1].isNotEmpty() || match.groupValues[2].isNotEmpty() -> SpanStyle(fontWeight = FontWeight.Bold)
            match.groupValues[3].isNotEmpty() -> SpanStyle(fontFamily = FontFamily.Monospace, background = recorderPale)
            match.groupValues[4].isNotEmpty() -> SpanStyle(fontStyle = FontStyle.Italic)
            else -> SpanStyle(color = recorderDarkGreen)
        }, start, this.length)
        // Matched markers are consumed, and the text between matches is copied verbatim. Markers
        // nested inside a body stay as literal characters.
        cursor = match.range.last + 1
    }
    append(text.substring(cursor))
}

@Composable
private fun CitationMarkdownText(
    text: AnnotatedString,
    color: Color = recorderInk,
    fontWeight: FontWeight = FontWeight.Normal,
    fontSize: TextUnit = 16.sp,
    lineHeight: TextUnit = 24.sp,
    modifier: Modifier = Modifier,
) {
    // Citation markers such as [N1], [I2] or [F3] are drawn as inline pills.
    val matches = remember(text) { Regex("\\[([NIF]\\d+)]").findAll(text.text).toList() }
    // subSequence keeps the spans from markdownInline while each marker becomes inline content
    // keyed by its own text. Repeated markers share one key.
    val annotated = remember(text) {
        buildAnnotatedString {
            var cursor = 0
            matches.forEach { match ->
                append(text.subSequence(cursor, match.range.first))
                appendInlineContent(match.value, match.value)
                cursor = match.range.last + 1
            }
            append(text.subSequence(cursor, text.length))
        }
    }
    val inline = remember(matches) {
        matches.associate { match ->
            val label = match.groupValues[1]
            // Width grows with the label, so "N12" gets 3 * 8 + 16 = 40 sp wide by 23 sp tall.
            match.value to InlineTextContent(Placeholder((label.length * 8 + 16).sp, 23.sp, PlaceholderVerticalAlign.TextCenter)) {
                Box(Modifier.fillMaxSize().padding(horizontal = 2.dp, vertical = 1.dp).background(recorderSoftOrange, RoundedCornerShape(50)), contentAlignment = Alignment.Center) {
                    Text(label, color = recorderDarkGreen, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                }
            }
        }
    }
    Text(annotated, modifier, color, fontSize, fontWeight = fontWeight, lineHeight = lineHeight, inlineContent = inline)
}

@Composable
fun MarkdownMessage(source: String, visibleCharacters: Int = Int.MAX_VALUE, prepared: List<MarkdownBlock>? = null) {
    // A prepared list skips parsing. Otherwise parsing is remembered per source.
    val blocks = prepared ?: remember(source) { markdownBlocks(source) }
    // Characters still available for the reveal; each block consumes its approximate length.
    var remaining = visibleCharacters
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        blocks.forEach { block ->
            val blockLength = when (block.kind) {
                "table" -> block.rows.sumOf { it.sumOf { cell -> cell.length + 3 } }
                else -> block.text.length + 1
            }.coerceAtLeast(1)
            // Example: with 10 visible characters and text blocks of lengths 6 and 8, the first
            // costs 7 and shows whole. The second sees 3 and is clipped. A third sees -6 and is
            // skipped.
            val visible = remaining.toLong()
            remaining -= blockLength
            // remaining is already reduced, so skipped blocks still use up their share.
            if (visible <= 0) return@forEach
            // A precomputed inline string wins. Otherwise styling is remembered per text.
            val annotated = block.inline ?: remember(block.text) { markdownInline(block.text) }
            // Headings are never clipped. Other text is cut at the end AnswerRevealBoundaries
            // gives for the visible count. Tables, code and rules render whole once any of their
            // share is visible.
            val clipped = if (block.kind == "heading" || visible >= annotated.length) annotated else annotated.subSequence(0, AnswerRevealBoundaries(annotated.text).end(visible.toInt()))
            // Heading size is 23 minus the level capped at 5, so level 1 gives 22 sp and levels 5
            // and 6 give 18 sp. Quotes get a pale padded background.
            when (block.kind) {
                "table" -> Column(Modifier.horizontalScroll(rememberScrollState())) {
                    block.rows.forEachIndexed { rowIndex, row ->
                        Row(Modifier.height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
                            // The header row fixes the column count: missing cells render empty,
                            // and extra cells are dropped. IntrinsicSize.Min with fillMaxHeight
                            // gives each cell its row's tallest height.
                            repeat(block.rows.first().size) { columnIndex ->
                                Box(Modifier.width(145.dp).fillMaxHeight().border(0.5.dp, recorderOutline).background(if (rowIndex == 0) recorderSoftOrange else recorderSurface).padding(10.dp), contentAlignment = Alignment.TopStart) {
                                    // Row 0 is drawn bold on the orange header background.
                                    CitationMarkdownText(markdownInline(row.getOrElse(columnIndex) { "" }), recorderInk, fontWeight = if (rowIndex == 0) FontWeight.Bold else FontWeight.Normal, fontSize = 14.sp)
                                }
                            }
                        }
                    }
                }
                "code" -> Text(block.text, modifier= Modifier.background(recorderPale).horizontalScroll(rememberScrollState()).padding(10.dp),color= recorderInk, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                "rule" -> HorizontalDivider(color = recorderOutline)
                else -> CitationMarkdownText(
                    clipped,
                    recorderInk,
                    if (block.kind == "heading") FontWeight.Bold else FontWeight.Normal,
                    if (block.kind == "heading") (23 - block.level.coerceAtMost(5)).sp else 16.sp,
                    24.sp,
                    if (block.kind == "quote") Modifier.background(recorderPale).padding(8.dp) else Modifier,
                )
            }
        }
    }
}
