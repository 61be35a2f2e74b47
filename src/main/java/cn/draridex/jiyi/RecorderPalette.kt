package cn.draridex.jiyi

import androidx.compose.ui.graphics.Color

val RecorderBrandOrange = Color(0xFFEC6620)
val RecorderPrimary = Color(0xFFC7460B)
/**
 * Getters re-read RecorderDarkMode on every access, so these colours follow the current mode
 * instead of being fixed at load.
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
 * These names only alias the orange palette; none resolves to green or blue.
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
