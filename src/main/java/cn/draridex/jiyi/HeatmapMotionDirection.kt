/*
 * Names the two directions a motion can run: opening or closing.
 */
package cn.draridex.jiyi

enum class HeatmapMotionDirection { OPENING, CLOSING }
