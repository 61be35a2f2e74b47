/*
 * Holds one card file's name, its size in bytes and an integer type.
 */
package cn.draridex.jiyi

data class CardFile(val name: String, val bytes: Long, val type: Int)
