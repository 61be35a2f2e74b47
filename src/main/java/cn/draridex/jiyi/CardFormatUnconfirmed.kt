/*
 * Thrown when the device reports no final format status.
 */
package cn.draridex.jiyi

internal class CardFormatUnconfirmed : IllegalStateException("No final format status from device")
