/*
 * Defines the chapter categories, each one binding a localized title string to a drawable icon.
 */
package cn.draridex.jiyi

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

enum class ChapterKind(@StringRes val titleRes: Int, @DrawableRes val iconRes: Int) {
  MEETING(R.string.chapters_meeting, R.drawable.ic_category_meeting),
  COMMUNICATION(R.string.chapters_communication, R.drawable.ic_nav_notes),
  IDEA(R.string.chapters_idea, R.drawable.ic_highlighter),
  /**
   * From here on, the kinds take their titles from the category strings rather than the chapter
   * strings.
   */
  CLASSROOM(R.string.category_classroom, R.drawable.ic_category_classroom),
  INTERVIEW(R.string.category_interview, R.drawable.ic_nav_record),
  OTHER(R.string.category_other, R.drawable.ic_chat_new),
}
