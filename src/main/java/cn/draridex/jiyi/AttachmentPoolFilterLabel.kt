/*
 * Maps a file-type filter choice to the string resource that labels it.
 */
package cn.draridex.jiyi

internal object AttachmentPoolFilterLabel : (AttachmentFileType?) -> Int {
    /** Null is the all-files filter. */
    override fun invoke(type: AttachmentFileType?): Int = type?.labelRes ?: R.string.filter_all
}
