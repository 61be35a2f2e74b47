/*
 * Gives every list item a null content type, so all items share one type.
 */
package cn.draridex.jiyi

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? =
        null
}
