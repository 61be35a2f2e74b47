/*
 * Sends the start-record or stop-record packet over the connection and returns the reply bytes.
 */
package cn.draridex.jiyi

import cn.draridex.jiyi.plaudlegacy.LegacyConnection
import cn.draridex.jiyi.plaudlegacy.LegacyPackets

private suspend fun recordReply(link: LegacyConnection, start: Boolean): ByteArray = link.request(if (start) LegacyPackets.startRecord() else LegacyPackets.stopRecord(), if (start) 20 else 23, 10)
