/*
 * Lists recordings over the model's link, or returns null when no link is set.
 */
package cn.draridex.jiyi

import cn.draridex.jiyi.plaudlegacy.LegacyRecording

private suspend fun importFiles(model: LegacyAlbetoModel): List<LegacyRecording>? { val link = model.link ?: return null; return link.files() }
