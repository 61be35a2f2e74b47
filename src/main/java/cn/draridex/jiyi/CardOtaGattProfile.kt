/*
 * Lists the GATT service, write and notify characteristic UUIDs for OTA; the last two profiles
 * expand 16-bit ids into the Bluetooth base UUID.
 */
package cn.draridex.jiyi

data class CardOtaGattProfile(val service: String, val write: String, val notify: String) {
    companion object {
        /**
         * For example, c0c1 becomes 0000c0c1-0000-1000-8000-00805f9b34fb.
         */
        private fun short(value: String) = "0000$value-0000-1000-8000-00805f9b34fb"

        val supported = listOf(
            CardOtaGattProfile(
                "e49a25f8-f69a-11e8-8eb2-f2801f1b9fd1",
                "e49a25e0-f69a-11e8-8eb2-f2801f1b9fd1",
                "e49a28e1-f69a-11e8-8eb2-f2801f1b9fd1",
            ),
            CardOtaGattProfile(short("c0c0"), short("c0c1"), short("c0c2")),
            CardOtaGattProfile(short("10c0"), short("10c1"), short("10c2")),
        )
    }
}
