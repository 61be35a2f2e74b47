/*
 * Orders card devices by rssi, highest first, because b is compared before a.
 */
package cn.draridex.jiyi

private class CardDeviceRssiComparator : Comparator<CardDevice> {
    override fun compare(a: CardDevice, b: CardDevice): Int =
        compareValues(b.rssi, a.rssi)
}
