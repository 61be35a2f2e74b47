/*
 * Holds valid and invalid string lists plus duplicate and overflow counts.
 */
package cn.draridex.jiyi

data class TermPreview(val valid: List<String>, val invalid: List<String>, val duplicates: Int, val overflow: Int)
