/*
 * Packs a record list, a library and a string set into one Triple in argument order, as a
 * three-argument function value.
 */
package cn.draridex.jiyi

private class TripleCombiner : (
    List<HistoryRecord>,
    VoiceprintLibrary,
    Set<String>,
) -> Triple<List<HistoryRecord>, VoiceprintLibrary, Set<String>> {
    override fun invoke(
        first: List<HistoryRecord>,
        second: VoiceprintLibrary,
        third: Set<String>,
    ): Triple<List<HistoryRecord>, VoiceprintLibrary, Set<String>> = Triple(first, second, third)
}
