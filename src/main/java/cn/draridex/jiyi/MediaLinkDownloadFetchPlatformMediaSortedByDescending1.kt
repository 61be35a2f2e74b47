/*
 * Sorts media that declare audio before media that do not.
 */
package cn.draridex.jiyi

object MediaLinkDownloadFetchPlatformMediaSortedByDescending1 : Comparator<ResolvedMedia> {
    override fun compare(a: ResolvedMedia, b: ResolvedMedia) = compareValues(b.declaresAudio, a.declaresAudio)
}
