/*
 * Pairs each AINS mode with its integer nativeValue: NOT_PHONE is 0 and PHONE is 1.
 */
package cn.draridex.jiyi

enum class CardAinsMode(val nativeValue: Int) {
    NOT_PHONE(0),
    PHONE(1),
}
