/*
 * Describes a local file; bytes defaults to file.length() at construction.
 */
package cn.draridex.jiyi

import java.io.File

data class CardLocalFile(
    val file: File,
    val source: String,
    val playable: Boolean,
    val bytes: Long = file.length(),
)
