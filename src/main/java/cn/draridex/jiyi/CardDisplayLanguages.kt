/*
 * Lists the tags cards can display, where a tag's index is the id that is stored and suggested
 * elsewhere.
 */
package cn.draridex.jiyi

object CardDisplayLanguages {
    val tags = listOf("zh-CN", "en", "zh-TW", "am", "ar", "az", "bho", "bn", "ceb",
        "de", "es", "fa", "fil", "fr", "gu", "ha", "hi", "id", "ig", "is", "it",
        "ja", "jv", "kn", "ko", "mg", "ml", "mr", "ms", "my", "nl", "om", "or",
        "pa", "pl", "ps", "pt", "ru", "sd", "su", "sw", "ta", "te", "th", "tr",
        "uk", "ur", "uz", "vi", "yo")
    /**
     * first throws during initialisation if any tag lacks an AppLanguages entry.
     */
    val entries = tags.map { tag -> AppLanguages.entries.first { it.tag == tag } }
}
