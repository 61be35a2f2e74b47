/*
 * Accepts only non-empty regular files whose extension is exactly lowercase mp3.
 */
package cn.draridex.jiyi

import java.io.File

private object Mp3Filter : (File) -> Boolean {
    override fun invoke(it: File) = it.isFile && it.extension == "mp3" && it.length() > 0
}
