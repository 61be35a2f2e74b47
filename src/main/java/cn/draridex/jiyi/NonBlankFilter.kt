/*
 * Predicate that passes only strings containing some non-whitespace character.
 */
package cn.draridex.jiyi

internal object NonBlankFilter : (String) -> Boolean {
    override fun invoke(text: String) = text.isNotBlank()
}
