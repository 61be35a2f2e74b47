/*
 * Three orderings for audio lists: creation time, name, or manual.
 */
package cn.draridex.jiyi

enum class AudioSort { CREATED, NAME, MANUAL }
