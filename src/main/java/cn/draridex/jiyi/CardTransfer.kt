/*
 * Holds one card download's progress; the total defaults to the entry's byte size.
 */
package cn.draridex.jiyi

data class CardTransfer(
  val request: CardDownload,
  val received: Long = 0,
  val total: Long = request.entry.bytes,
  val paused: Boolean = false,
  val preparing: Boolean = false,
)
