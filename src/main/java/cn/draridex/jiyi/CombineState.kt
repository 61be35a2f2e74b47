/*
 * Returns null while assets are null, which RecognitionCollector ignores; otherwise packs records,
 * library and active ids into a Triple unchanged.
 */
package cn.draridex.jiyi

internal class CombineState : suspend (List<HistoryRecord>, VoiceprintLibrary, Set<String>, VoiceprintAssets?) -> Triple<List<HistoryRecord>, VoiceprintLibrary, Set<String>>? {
    override suspend operator fun invoke(
        records: List<HistoryRecord>,
        library: VoiceprintLibrary,
        active: Set<String>,
        assets: VoiceprintAssets?
    ): Triple<List<HistoryRecord>, VoiceprintLibrary, Set<String>>? {
        return if (assets == null) null else Triple(records, library, active)
    }
}
