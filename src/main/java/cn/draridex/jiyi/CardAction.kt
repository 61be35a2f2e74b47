/*
 * Lists the kinds of Card action as plain enum constants, with no values or behaviour attached.
 */
package cn.draridex.jiyi

enum class CardAction {
    SN,
    BIND_INFO,
    BIND,
    UNBIND,
    TIME,
    START,
    STOP,
    PAUSE,
    RESUME,
    RECORD_INFO,
    NOISE,
    SEGMENT,
    LED,
    USB,
    VOICE,
    SCREEN,
    LANGUAGE,
    DELETE,
    FORMAT,
    RESET,
    PHONE_TYPE,
}
