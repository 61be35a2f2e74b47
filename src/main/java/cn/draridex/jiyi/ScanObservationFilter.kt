/*
 * Predicate over scan observations keyed by address, each pairing a device with its last-seen
 * time, measured against a fixed now.
 */
package cn.draridex.jiyi

// Matches unsupported devices that have not been seen for 20 seconds.
private class ScanObservationFilter(
    private val now: Long
) : (Map.Entry<String, Pair<CardDevice, Long>>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, Pair<CardDevice, Long>>): Boolean {
        val observation = entry.value
        // With now 50_000 and last seen 30_000, the gap is 20_000 and matches; supported devices
        // never match.
        return !observation.first.protocolSupported && now - observation.second >= 20_000L
    }
}
