/*
 * Wraps a finishLanguageChange call as a no-argument function object, capturing the epoch,
 * address, owner, setup, value and suggestion flag at construction so a later invoke passes
 * exactly those arguments.
 */
package cn.draridex.jiyi

private class FinishLanguageChangeAction(
    private val model: RecordingCardModel,
    private val languageEpoch: Long,
    private val languageAddress: String,
    private val languageOwner: String,
    private val languageSetup: CardLanguageSetup,
    private val value: Int,
    private val languageSuggestion: Boolean,
) : () -> Unit {
    override fun invoke() {
        model.finishLanguageChange(
            languageEpoch,
            languageAddress,
            languageOwner,
            languageSetup,
            value,
            languageSuggestion
        )
    }
}
