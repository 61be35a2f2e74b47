/*
 * Returns the recordings listed by the connection's files call, leaving model state untouched.
 */
package cn.draridex.jiyi

import cn.draridex.jiyi.plaudlegacy.LegacyConnection
import cn.draridex.jiyi.plaudlegacy.LegacyRecording

private suspend fun recordFiles(link: LegacyConnection): List<LegacyRecording> = link.files()
