/*
 * Ties each summary template to a stable id, title and example string resources, and a recording
 * category. parse maps a stored id back to its template and falls back to MEETING for unknown ids.
 */
package cn.draridex.jiyi

import androidx.annotation.StringRes

enum class SummaryTemplate(val id: String, @param:StringRes val titleRes: Int, @param:StringRes val exampleRes: Int, val category: RecordingCategory) {
    MEETING("meeting", R.string.category_meeting, R.string.template_meeting_example, RecordingCategory.MEETING),
    CLASSROOM("classroom", R.string.category_classroom, R.string.template_classroom_example, RecordingCategory.CLASSROOM),
    INTERVIEW("interview", R.string.category_interview, R.string.template_interview_example, RecordingCategory.INTERVIEW),
    PHONE("phone", R.string.category_phone, R.string.template_phone_example, RecordingCategory.PHONE);

    companion object {
        fun parse(id: String): SummaryTemplate = entries.firstOrNull { it.id == id } ?: MEETING
    }
}
