/*
 * Runs a card firmware upgrade from start to finish. It drops the gateway connection and opens a
 * separate link to check the model and store pending state. It then streams the image through a
 * session and reconnects to confirm the card's binding, serial and installed version. Each stage
 * and its progress go into the controller's UI state. The controller's link field holds each
 * opened link until it is closed.
 */
package cn.draridex.jiyi

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

internal class CardOtaUpgradeFlow(
    private val controller: CardOtaController,
    private val switched: Ref.BooleanRef,
    private val device: CardDevice,
    private val fw: CardFirmware,
    private val fresh: CardInfo,
    private val release: CardFirmwareRelease?,
    private val key: String,
    private val serial: ByteArray
) {
    suspend fun run(protection: CardOtaProtection) {
        controller.protection = protection
        protection.checkActive()
        // Set before disconnecting, so it is already true if any later step throws.
        switched.element = true
        controller.gateway.disconnect()
        delay(700)

        controller.set(controller.ui.copy(stage = "connect"))
        var link = controller.linkFactory.invoke()
        controller.link = link
        link.connect(device.address)

        val model = link.readModel()
        fw.checkModel(fresh.model, model)
        if (release == null) {
            // Only when no release is given, an image whose version equals the card's is refused;
            // NUL and space padding on the reported version is trimmed first.
            otaRequire(fresh.version.trim('\u0000', ' ') != fw.deviceVersion, "same")
        }
        // commit() writes synchronously and reports success, so the pending version and address
        // are stored before any transfer starts.
        otaRequire(
            controller.prefs.edit()
                .putString("pending-version", fw.version)
                .putString("pending-address", device.address)
                .commit(),
            "file"
        )

        val session = CardOtaSession(link, fw) { stage, value ->
            controller.set(controller.ui.copy(stage = stage, received = value, total = fw.bytes.size.toLong()))
        }
        try {
            session.transfer()
        } catch (error: Exception) {
            // Once the device has validated the image, a timeout or lost connection is tolerated
            if (!session.deviceValidated || error !is TimeoutCancellationException &&
                (error !is CardOtaFailure || error.reason != "connection")
            ) throw error
        }
        link.close()
        controller.link = null
        // Gives the card the session's restart time before the verify connection.
        delay(session.restartMs)

        controller.set(controller.ui.copy(stage = "verify"))
        link = controller.linkFactory.invoke()
        controller.link = link
        link.connect(device.address)
        val actualModel = link.readModel()
        link.close()
        controller.link = null
        delay(500)
        controller.reconnect(device.address)
        // One 15-second limit covers the whole rebind and identity check.
        withTimeout(15000L) {
            with(controller.gateway) {
                val uid = command(CardAction.BIND_INFO)
                // An unbound card reports an all-zero id of 1 or 16 bytes
                otaRequire(
                    uid.contentEquals(controller.uid) || uid.all { it == 0.toByte() } && uid.size in setOf(1, 16),
                    "binding"
                )
                // Rebinds to controller.uid, and the following read-back must return exactly that
                // id.
                command(CardAction.BIND, uid = controller.uid)
                otaRequire(command(CardAction.BIND_INFO).contentEquals(controller.uid), "binding")
                val installed = info()
                // The serial must match the one captured before the upgrade.
                otaRequire(command(CardAction.SN).contentEquals(serial), "model")
                fw.checkInstalled(installed.model, installed.version, actualModel)
            }
        }
        // Clears the pending keys and, for a release, stores its code and hash under key-prefixed
        // names in the same commit.
        val saved = controller.prefs.edit().remove("pending-version").remove("pending-address").apply {
            release?.let {
                putLong("$key:code", it.releaseCode).putString("$key:hash", it.otaSha256)
            }
        }.commit()
        otaRequire(saved, "file")
        controller.set(controller.ui.copy(stage = "success"))
    }
}
