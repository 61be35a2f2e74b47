/*
 * Receives events from a card transfer, from Wi-Fi link setup and shutdown through byte progress
 * to completion, pause or failure.
 */
package cn.draridex.jiyi

import java.io.File

interface CardTransferListener {
  fun wifiStage(stage: String)
  fun wifiClosed()
  fun started(total: Long)
  fun progress(received: Long, total: Long)
  fun complete(file: File, received: Long)
  fun paused(received: Long)
  fun error(message: String)
}
