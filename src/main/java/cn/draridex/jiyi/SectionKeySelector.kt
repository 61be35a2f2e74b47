/*
 * Uses each section's key as the item key, ignoring its position.
 */
package cn.draridex.jiyi

internal object SectionKeySelector : (Int, RecordSection) -> Any {
    override fun invoke(index: Int, section: RecordSection): Any = section.key
}
