/*
 * Lists the seven roles a recorder action can take, including two export kinds.
 */
package cn.draridex.jiyi

enum class RecorderActionRole {
    PRIMARY, SECONDARY, NEUTRAL, DANGER, WARNING, WORD_EXPORT, POWERPOINT_EXPORT
}
