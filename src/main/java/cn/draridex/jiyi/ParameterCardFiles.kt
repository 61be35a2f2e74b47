/*
 * Bundles the connection flag, optional address, load flag and card file list.
 */
package cn.draridex.jiyi

internal data class ParameterCardFiles(
    val connected: Boolean,
    val address: String?,
    val loaded: Boolean,
    val files: List<CardFile>,
)
