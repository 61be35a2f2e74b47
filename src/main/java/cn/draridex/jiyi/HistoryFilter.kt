package cn.draridex.jiyi

import androidx.annotation.StringRes

enum class HistoryFilter(@param:StringRes val labelRes: Int) {
    ALL(R.string.filter_all),
    LONG_RECORDING(R.string.category_long_recording),
    MEETING(R.string.category_meeting),
    PHONE(R.string.category_phone),
    CLASSROOM(R.string.category_classroom),
    INTERVIEW(R.string.category_interview),
    OTHER(R.string.category_other);

    /**
     * Overview records pass only ALL and LONG_RECORDING, whatever their category. Other records
     * match by enum name, so these names must stay equal to RecordingCategory names.
     */
    fun accepts(category: RecordingCategory, overview: Boolean = false): Boolean =
        this == ALL || if (overview) this == LONG_RECORDING else name == category.name

    fun accepts(record: HistoryRecord): Boolean = accepts(record.category, record.isOverviewCategory)
}
