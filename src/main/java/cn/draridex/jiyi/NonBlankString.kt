/*
 * Predicate that accepts strings containing at least one non-whitespace character.
 */
package cn.draridex.jiyi

internal object NonBlankString : Function1<String, Boolean> {
    override fun invoke(it: String): Boolean {
        return it.isNotBlank()
    }
}
