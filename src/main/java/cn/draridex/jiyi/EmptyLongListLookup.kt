/*
 * A two-string lookup that ignores both arguments and always returns an empty list of longs.
 */
package cn.draridex.jiyi

object EmptyLongListLookup : (String, String) -> List<Long> {
    override fun invoke(first: String, second: String): List<Long> = emptyList<Long>()
}
