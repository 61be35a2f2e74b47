/*
 * Sorts files newest first by comparing lastModified with the arguments swapped.
 */
package cn.draridex.jiyi

import java.io.File

class LoadLocalComparator<T> : Comparator<File> {
    override fun compare(first: File, second: File): Int = compareValues(second.lastModified(), first.lastModified())
}
