/*
 * Checks complaint input against fixed categories and limits on trimmed length.
 */
package cn.draridex.jiyi

object ComplaintValidation {
    val categories = listOf("illegal_content", "false_positive", "privacy", "other")

    /**
     * The first failing check wins; for example, contact " ab " trims to 2 characters.
     */
    fun validate(category: String, contact: String, description: String): Int? = when {
        category !in categories -> R.string.complaint_error_category
        contact.trim().length !in 3..100 -> R.string.complaint_error_contact
        description.trim().length !in 5..2000 -> R.string.complaint_error_description
        else -> null
    }
}
