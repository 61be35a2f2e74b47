/*
 * Pairs an Int messageRes with an IllegalArgumentException, so handlers catching that type also
 * catch it.
 */
package cn.draridex.jiyi

class MeetingEditException(val messageRes: Int) : IllegalArgumentException()
