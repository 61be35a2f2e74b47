/*
 * Lists the attachment categories, each bundling a string resource label, a drawable icon and two
 * Compose colours named light and dark. OTHER reuses the generic other-category label and the
 * document icon.
 */
package cn.draridex.jiyi

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

internal enum class AttachmentFileType(
    @param:StringRes val labelRes: Int,
    @param:DrawableRes val icon: Int,
    val light: androidx.compose.ui.graphics.Color,
    val dark: androidx.compose.ui.graphics.Color
) {
    /**
     * Colours are ARGB with full alpha; in each pair the light value is the darker shade.
     */
    WORD(R.string.pool_filter_word, R.drawable.ic_pool_word, androidx.compose.ui.graphics.Color(0xFF24569A), androidx.compose.ui.graphics.Color(0xFF8CB9FF)),
    PRESENTATION(R.string.pool_filter_presentation, R.drawable.ic_pool_presentation, androidx.compose.ui.graphics.Color(0xFFA74728), androidx.compose.ui.graphics.Color(0xFFFFAA8C)),
    IMAGE(R.string.pool_filter_images, R.drawable.ic_pool_image, androidx.compose.ui.graphics.Color(0xFF5B527A), androidx.compose.ui.graphics.Color(0xFFB9ACDF)),
    SPREADSHEET(R.string.pool_filter_spreadsheet, R.drawable.ic_pool_spreadsheet, androidx.compose.ui.graphics.Color(0xFF236C4E), androidx.compose.ui.graphics.Color(0xFF8AD7AC)),
    PDF(R.string.pool_filter_pdf, R.drawable.ic_pool_pdf, androidx.compose.ui.graphics.Color(0xFFA3313B), androidx.compose.ui.graphics.Color(0xFFFF9CA5)),
    OTHER(R.string.category_other, R.drawable.ic_pool_document, androidx.compose.ui.graphics.Color(0xFF535D6C), androidx.compose.ui.graphics.Color(0xFFB8C3D5))
}
