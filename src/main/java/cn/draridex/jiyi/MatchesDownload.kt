/*
 * A download is accepted only when both transfers report the same device CRC and
 * LegacyIntegrity.matches accepts the part and verify files against the entry's byte count.
 */
package cn.draridex.jiyi

import cn.draridex.jiyi.plaudlegacy.LegacyConnection
import cn.draridex.jiyi.plaudlegacy.LegacyIntegrity
import cn.draridex.jiyi.plaudlegacy.LegacyRecording
import java.io.File

private suspend fun matchesDownload(
    transfer: LegacyConnection.Transfer,
    second: LegacyConnection.Transfer,
    part: File,
    verify: File,
    entry: LegacyRecording
) = transfer.deviceCrc == second.deviceCrc && LegacyIntegrity.matches(part, verify, entry.bytes)
