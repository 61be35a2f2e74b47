/*
 * Moves the part file onto raw, replacing any existing file, then reports whether deleting verify
 * succeeded.
 */
package cn.draridex.jiyi

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

private suspend fun moveAndVerify(part: File, raw: File, verify: File): Boolean {
    Files.move(part.toPath(), raw.toPath(), StandardCopyOption.REPLACE_EXISTING)
    return verify.delete()
}
