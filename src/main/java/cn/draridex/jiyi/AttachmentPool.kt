/*
 * Sets attachment limits and checks names: not blank, at most 180 characters, not "." or "..", and
 * no control characters or slashes.
 */
package cn.draridex.jiyi

internal const val ATTACHMENT_NAME_LIMIT = 180

fun validAttachmentName(name: String) =
    name.isNotBlank() && name.length <= ATTACHMENT_NAME_LIMIT && name != "." && name != ".." &&
        name.none { it < ' ' || it == '/' || it == '\\' }

internal const val ATTACHMENT_SYNC_LIMIT = 10_000_000L
