/*
 * Flattens chat messages into reading rows, one per message of at most 1800 characters and
 * otherwise one per chunk or markdown block; markdown is parsed only for non-user messages, and
 * the result is a reversed view, so the last message's last row comes first.
 */
package cn.draridex.jiyi

import androidx.compose.ui.text.AnnotatedString

internal fun chatReadingRows(messages: List<ChatMessage>): List<ChatReadingRow> =
    messages.flatMap { message ->
        if (message.content.length <= 1800) listOf(ChatReadingRow(
            message = message,
            index = 0,
            offset = 0,
            text = message.content,
            blocks = if (message.role == "user") null else markdownBlocks(message.content).map { block ->
                if (block.kind == "table" || block.kind == "code" || block.kind == "rule") block
                else block.copy(inline = markdownInline(block.text))
            }
        ))
        else if (message.role == "user") {
            // Each chunk keeps its start offset in the original content, and isLast holds only for
            // the chunk ending exactly at the content's end.
            longTextChunks(message.content).mapIndexed { index, chunk ->
                ChatReadingRow(message, index, chunk.start, chunk.text,
                    last = chunk.start + chunk.text.length == message.content.length)
            }
        } else {
            markdownBlocks(message.content).flatMap { block ->
                when(block.kind) {
                    "table" -> block.rows.drop(1).map { row -> block.copy(rows = listOf(block.rows.first(), row)) }
                    "rule" -> listOf(block)
                    else -> {
                        val inline = if (block.kind == "code") null else markdownInline(block.text)
                        val plainText = inline?.text ?: block.text
                        // Chunking the plain text of the inline result lets subSequence cut the
                        // styled string at matching offsets.
                        longTextChunks(plainText).map { chunk ->
                            block.copy(text = chunk.text, inline = inline?.subSequence(chunk.start, chunk.start + chunk.text.length))
                        }
                    }
                }
            }.let { blocks ->
                // Running offset: each block advances by its approximate text length (at least 1)
                var start = 0
                blocks.mapIndexed { index, block ->
                    val weight = (if (block.kind == "table") block.rows.sumOf { row -> row.sumOf { it.length + 3 } }
                        else block.text.length + 1).coerceAtLeast(1)
                    ChatReadingRow(message, index, start, blocks = listOf(block), last = index == blocks.lastIndex)
                        .also { start += weight }
                }
            }
        }
    }.asReversed()
