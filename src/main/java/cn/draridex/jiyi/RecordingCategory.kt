/*
 * Recording categories, each paired with a string resource for its label.
 */
package cn.draridex.jiyi

import androidx.annotation.StringRes

enum class RecordingCategory(@StringRes val labelRes: Int) {
    MEETING(R.string.category_meeting),
    PHONE(R.string.category_phone),
    CLASSROOM(R.string.category_classroom),
    INTERVIEW(R.string.category_interview),
    OTHER(R.string.category_other);

    companion object {
        /**
         * Exact, case-sensitive name match; anything else, e.g. "meeting", yields OTHER.
         */
        fun parse(value: String): RecordingCategory = entries
            .firstOrNull { it.name == value }
            ?: OTHER
    }
}
