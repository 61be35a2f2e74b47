/*
 * Holds a private progress callback that ignores every NoteQaProgress update.
 */
package cn.draridex.jiyi

private val chatProgressCallback: (NoteQaProgress) -> Unit = {}
