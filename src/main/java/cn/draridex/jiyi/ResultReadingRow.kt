/*
 * Holds one result reading row, identified by its key; the defaults give an empty, non-last row
 * without highlights.
 */
package cn.draridex.jiyi

data class ResultReadingRow(
    val key: String,
    val titleRes: Int = 0,
    val copyText: String = "",
    val field: String = "",
    val chunk: TextChunk = TextChunk(0, ""),
    val last: Boolean = false,
    val highlights: List<SpeakerHighlight> = emptyList()
)
