/*
 * Defines fixed concurrency caps: ten for audio, two for conversions.
 */
package cn.draridex.jiyi

internal const val MAX_CONCURRENT_AUDIO = 10

internal const val MAX_CONCURRENT_CONVERSIONS = 2
