/*
 * Orders files newest first by reversing the last-modified comparison.
 */
package cn.draridex.jiyi

import java.io.File

private object LastModifiedDescending : Comparator<File> {
    override fun compare(a: File, b: File) = b.lastModified().compareTo(a.lastModified())
}
