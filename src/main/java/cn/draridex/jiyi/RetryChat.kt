/*
 * Asks the chat API again for one question in a session and saves the answer or the failure
 * through the chat repository. The busy flag is always cleared at the end.
 */
package cn.draridex.jiyi

import android.app.Application
import java.util.concurrent.CancellationException

internal suspend fun RecorderViewModel.retryChat(
    answeredControlledSession: ChatSession,
    questionIndex: Int,
    viewModel: RecorderViewModel,
    retryQuestion: Boolean,
    messageId: String,
    token: String
) {
    try {
        // With no noteIds, the question uses the scoped records. Otherwise it uses only the listed
        // history records that are not examples.
        val scopedRecords = if (answeredControlledSession.messages[questionIndex].noteIds == null) {
            viewModel.scopedRecords()
        } else {
            viewModel.history.value.filter {
                it.id in answeredControlledSession.messages[questionIndex].noteIds!! && !it.isExample
            }
        }
        val answered = viewModel.api.chat(
            answeredControlledSession.messages[questionIndex].content,
            scopedRecords,
            answeredControlledSession.messages.take(questionIndex).filterNot {
                it.contentBlocked || it.requestFailed
            },
            AppLanguage.resultLanguage(viewModel.getApplication<Application>()),
            answeredControlledSession.messages[questionIndex].attachments,
            answeredControlledSession.messages[questionIndex].id,
            answeredControlledSession.messages[questionIndex].analysisRecordId
        ) { progress ->
            viewModel.mutableQaProgress.value = progress
        }
        // When retrying the question, the answer is attached to it. Otherwise the existing answer
        // is replaced, and the question's id is passed along.
        if (retryQuestion) {
            viewModel.chatRepository.answerQuestion(answeredControlledSession.id, messageId, answered)
        } else {
            viewModel.chatRepository.replaceAnswer(
                answeredControlledSession.id,
                messageId,
                answered,
                answeredControlledSession.messages[questionIndex].id
            )
        }
        viewModel.refreshChats()
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so the coroutine can stop; it does not count as a chat error.
        throw cancellation
    } catch (error: Exception) {
        // A failure is written to the session only when retrying the question.
        if (retryQuestion) {
            viewModel.chatRepository.requestFailure(answeredControlledSession.id, messageId, true)
            viewModel.refreshChats()
        }
        viewModel.showChatError(error, token)
    } finally {
        // Runs on success, error and cancellation, so chat input is never left locked.
        viewModel.mutableChatBusy.value = false
    }
}
