/*
 * Defines the recorder's colour palette, with fixed brand colours beside getters that choose a
 * dark or light value on each read, so colours follow RecorderDarkMode without caching. The green,
 * blue and orange names are aliases that resolve to the accent, soft orange or primary. A
 * lower-case set forwards to the capitalised properties under fixed JVM getter names.
 */
package cn.draridex.jiyi

import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Color

/**
 * Plain vals like this one keep the same colour in both modes.
 */
val RecorderBrandOrange = Color(0xFFEC6620)
val RecorderPrimary = Color(0xFFC7460B)
/**
 * A getter, not a stored val, so the mode is checked on every read; a colour copied into a
 * variable once will not change when the mode flips.
 */
val RecorderAccent: Color
    get() = if (RecorderDarkMode) Color(0xFFFFAC75) else RecorderPrimary
val RecorderPale: Color
    get() = if (RecorderDarkMode) Color(0xFF191714) else Color(0xFFFFF9F2)
val RecorderSurface: Color
    get() = if (RecorderDarkMode) Color(0xFF25211D) else Color.White
val RecorderMuted: Color
    get() = if (RecorderDarkMode) Color(0xFFC2B6AB) else Color(0xFF756C65)
val RecorderSoftOrange: Color
    get() = if (RecorderDarkMode) Color(0xFF3B2B21) else Color(0xFFFFEBDD)
val RecorderInk: Color
    get() = if (RecorderDarkMode) Color(0xFFF3EBE3) else Color(0xFF2D2926)
val RecorderOutline: Color
    get() = if (RecorderDarkMode) Color(0xFF51443A) else Color(0xFFE9E0D8)
val RecorderDanger = Color(0xFFC93936)

val RecorderWordBlue = Color(0xFF185ABD)
val RecorderPowerPointOrange = Color(0xFFC43E1C)

/**
 * None of these aliases hold green or blue, so changing the accent, soft orange or primary changes
 * them too.
 */
val RecorderGreen: Color
    get() = RecorderAccent
val RecorderDarkGreen: Color
    get() = RecorderAccent
val RecorderSoftGreen: Color
    get() = RecorderSoftOrange
val RecorderButtonBlue: Color
    get() = RecorderPrimary
val RecorderOrange: Color
    get() = RecorderPrimary

/**
 * Most screens read the palette through these lower-case names; each is the colour above.
 */
@get:JvmName("recorderBrandOrange") val recorderBrandOrange get() = RecorderBrandOrange
@get:JvmName("recorderPrimary") val recorderPrimary get() = RecorderPrimary
@get:JvmName("recorderAccent") val recorderAccent get() = RecorderAccent
@get:JvmName("recorderPale") val recorderPale get() = RecorderPale
@get:JvmName("recorderSurface") val recorderSurface get() = RecorderSurface
@get:JvmName("recorderMuted") val recorderMuted get() = RecorderMuted
@get:JvmName("recorderSoftOrange") val recorderSoftOrange get() = RecorderSoftOrange
@get:JvmName("recorderInk") val recorderInk get() = RecorderInk
@get:JvmName("recorderOutline") val recorderOutline get() = RecorderOutline
@get:JvmName("recorderDanger") val recorderDanger get() = RecorderDanger
@get:JvmName("recorderWordBlue") val recorderWordBlue get() = RecorderWordBlue
@get:JvmName("recorderPowerPointOrange") val recorderPowerPointOrange get() = RecorderPowerPointOrange
@get:JvmName("recorderGreen") val recorderGreen get() = RecorderGreen
@get:JvmName("recorderDarkGreen") val recorderDarkGreen get() = RecorderDarkGreen
@get:JvmName("recorderSoftGreen") val recorderSoftGreen get() = RecorderSoftGreen
@get:JvmName("recorderButtonBlue") val recorderButtonBlue get() = RecorderButtonBlue
@get:JvmName("recorderOrange") val recorderOrange get() = RecorderOrange
/**
 * These two pass through the mode flag and the action shape, not colours.
 */
@get:JvmName("recorderDarkMode") val recorderDarkMode get() = RecorderDarkMode
@get:JvmName("recorderActionShape") val recorderActionShape get() = RecorderActionShape
/** Hairlines between the rows of a settings panel. */
@get:JvmName("recorderLine") val recorderLine get() = RecorderOutline

/** The theme's type scale and corner shapes: Material's defaults. */
val recorderTypography = Typography()
val recorderShapes = Shapes()
