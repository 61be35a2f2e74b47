/*
 * Error codes carried in exception messages where a failure has no localized text of its own.
 */
package cn.draridex.jiyi

internal object RecorderErrorCodes {
    /** An export file could not be written completely. */
    const val EXPORT_FILE_INCOMPLETE = "EXPORT_FILE_INCOMPLETE"
}
