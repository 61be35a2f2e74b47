/*
 * Function object that puts each note Q&A progress value into the view model's progress state.
 */
package cn.draridex.jiyi

internal class SubmitChatAnswerProgress(private val viewModel: RecorderViewModel) :
    (NoteQaProgress) -> Unit {
    override operator fun invoke(it: NoteQaProgress) {
        viewModel.mutableQaProgress.value = it
    }
}
