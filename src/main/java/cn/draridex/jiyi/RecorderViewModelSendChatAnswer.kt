package cn.draridex.jiyi

/** Forwards answer progress into the view model's QA progress state. */
private class RecorderViewModelSendChatAnswer(
    private val model: RecorderViewModel
) : (NoteQaProgress) -> Unit {
    /**
     * Same update as the inline progress lambda in retryChatAnswer.
     */
    override fun invoke(progress: NoteQaProgress) {
        model.mutableQaProgress.value = progress
    }
}
