/*
 * Pairs a piece of text with its integer start offset.
 */
package cn.draridex.jiyi

data class TextChunk(val start: Int, val text: String)
