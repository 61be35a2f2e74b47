/*
 * Preview audio origin; CardPreviewAudioPolicy returns to WAITING on restart.
 */
package cn.draridex.jiyi

enum class CardPreviewSource { WAITING, CARD, PHONE }
