/*
 * Uses each suggestion string itself as its lazy-list item key.
 */
package cn.draridex.jiyi

internal object SpeakerNameSheetIdentity : (String) -> Any {
    override fun invoke(value: String): Any = value
}
