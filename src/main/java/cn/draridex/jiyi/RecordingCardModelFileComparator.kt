/*
 * Sorts files newest first by comparing right's lastModified against left's.
 */
package cn.draridex.jiyi

import java.io.File
import java.util.Comparator

private class RecordingCardModelFileComparator : Comparator<File> {
    override fun compare(left: File, right: File): Int = right.lastModified().compareTo(left.lastModified())
}
