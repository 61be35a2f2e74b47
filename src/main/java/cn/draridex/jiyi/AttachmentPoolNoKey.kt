/*
 * Key function that returns null for any input value.
 */
package cn.draridex.jiyi

private object AttachmentPoolNoKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
