package cn.draridex.jiyi

/** owner/serial 对应的语言建议和历史记录。 */
data class CardLanguageSetup(
    val owner: String,
    val serial: String,
    val suggestion: CardLanguageSuggestion,
    val history: CardLanguageRecord?,
)
