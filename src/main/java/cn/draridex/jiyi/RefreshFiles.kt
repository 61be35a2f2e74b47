/*
 * Queries status, storage and battery in turn, passes each reply to model.applyOnMain, then lists
 * the recordings.
 */
package cn.draridex.jiyi

import cn.draridex.jiyi.plaudlegacy.LegacyConnection
import cn.draridex.jiyi.plaudlegacy.LegacyPackets
import cn.draridex.jiyi.plaudlegacy.LegacyRecording

private suspend fun refreshFiles(model: LegacyAlbetoModel, link: LegacyConnection): List<LegacyRecording> {
    // Each applyOnMain call happens before the next request, and a failing request ends the
    // refresh before files are listed.
    model.applyOnMain(link.request(LegacyPackets.status(), 3, 10))
    model.applyOnMain(link.request(LegacyPackets.storage(), 6, 10))
    model.applyOnMain(link.request(LegacyPackets.battery(), 9, 10))
    return link.files()
}
