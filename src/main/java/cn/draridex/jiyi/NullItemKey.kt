/*
 * A function that ignores its argument and always returns null.
 */
package cn.draridex.jiyi

internal object NullItemKey : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
