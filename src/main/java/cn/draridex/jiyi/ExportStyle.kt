/*
 * Lists the export styles, each pairing a string id with a string resource for its label and an
 * ARGB colour for display.
 */
package cn.draridex.jiyi

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

enum class ExportStyle(val id: String, @StringRes val label: Int, val color: Color) {
    BUSINESS("business", R.string.export_style_business, Color(0xFF2563EB)),
    MINIMAL("minimal", R.string.export_style_minimal, Color(0xFF252525)),
    WARM("warm", R.string.export_style_warm, Color(0xFFB94B18)),
    NATURE("nature", R.string.export_style_nature, Color(0xFF27654C))
}
