/*
 * Returns null for every item, so all suggestion rows share one content type.
 */
package cn.draridex.jiyi

internal object SpeakerNameSheetNoKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
