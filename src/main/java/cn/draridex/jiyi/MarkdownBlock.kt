/*
 * One Markdown block: a kind string plus optional text, rows, level and styled inline text.
 */
package cn.draridex.jiyi

import androidx.compose.ui.text.AnnotatedString

data class MarkdownBlock(
    val kind: String,
    val text: String = "",
    val rows: List<List<String>> = emptyList(),
    val level: Int = 0,
    val inline: AnnotatedString? = null,
)
