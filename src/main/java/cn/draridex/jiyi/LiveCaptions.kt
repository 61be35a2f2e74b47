/*
 * Defines the exhausted-quota status value and merges one incoming caption segment into a list
 * where ids are unique, ordered by start time and then end time.
 */
package cn.draridex.jiyi

const val LIVE_QUOTA_EXHAUSTED = "quota_exhausted"

fun mergeLiveSegment(items: List<LiveSegment>, next: LiveSegment): List<LiveSegment> {
    val existing = items.firstOrNull { it.id == next.id }
    // Keep the stored segment when it is newer, or equally new and already translated.
    if (existing != null && (
            existing.revision > next.revision ||
                existing.revision == next.revision &&
                existing.translationStatus == "done" &&
                next.translationStatus != "done"
            )
    ) {
        return items
    }
    // Any other case replaces the entry or adds a new one: id a at revision 2 replaces revision 1,
    // and the list is then sorted again.
    return (items.filter { it.id != next.id } + next).sortedWith(
        compareBy(LiveSegment::startMs, LiveSegment::endMs),
    )
}
