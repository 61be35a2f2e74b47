/*
 * Brings the card model up to date after a new connection or a manual refresh. On a connection it
 * binds the session first, then reloads the card info and clock. Next it refreshes either the card
 * files or the bookmark session, then the serial number, and finally the display language.
 */
package cn.draridex.jiyi

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

suspend fun RecordingCardModel.refreshCardState(connection: Boolean, quiet: Boolean) {
        // If binding fails on a connection, the refresh stops here and none of the later steps
        // run.
        if (connection && !bindSession(quiet)) return
        refreshInfo()
        if (connection) {
            automaticConnection = false
            if (appForeground) {
                TopToast.show(text(R.string.card_home_connected))
            }
        }
        synchronizeCardClock()
        // A null info, or any recording value other than 0, takes the bookmark path. The file
        // refresh also runs quietly on a new connection.
        if (state.value.info?.recording == 0) refreshCardFiles(quiet || connection) else recoverBookmarkSession()
        // Reading the serial number is best effort: a timeout or a failed
        // command is ignored, only a cancellation of the caller is rethrown.
        val snapshot = state.value
        // The serial is re-read on every connection; otherwise it is read only while the stored
        // one is blank.
        if (connection || !snapshot.sn.isNotBlank()) {
            try {
                updateSerial(withTimeout(3_000) { gateway.command(CardAction.SN) })
            } catch (e: TimeoutCancellationException) {
                // A timeout is a CancellationException, so it is caught before the rethrow below.
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
        readDisplayLanguage()
}
