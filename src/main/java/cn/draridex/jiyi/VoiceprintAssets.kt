/*
 * Pairs the speaker model file with its runtime library file.
 */
package cn.draridex.jiyi

import java.io.File

data class VoiceprintAssets(val model: File, val runtime: File)
