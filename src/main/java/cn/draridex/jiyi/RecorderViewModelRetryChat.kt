/*
 * Asks an earlier chat question again and stores the result, either as the answer to a retried
 * question or as a replacement answer. Only the messages before the question are sent as context.
 * Progress goes to the QA progress state, and the chat busy flag is cleared on every exit path.
 */
package cn.draridex.jiyi

import android.app.Application
import java.util.concurrent.CancellationException

/** Asks the question at [questionIndex] again and stores the new answer for [messageId]. */
private suspend fun RecorderViewModel.retryChatAnswer(
    session: ChatSession,
    questionIndex: Int,
    retryQuestion: Boolean,
    messageId: String
) {
    try {
        val noteIds = session.messages[questionIndex].noteIds
        // A question with note ids uses only those non-example history notes, so an empty id list
        // sends no notes. A null id list falls back to scopedRecords().
        val notes = noteIds?.let { ids -> history.value.filter { it.id in ids && !it.isExample } } ?: scopedRecords()
        val answer = api.chat(
            session.messages[questionIndex].content,
            notes,
            session.messages.take(questionIndex),
            AppLanguage.resultLanguage(getApplication<Application>()),
            session.messages[questionIndex].attachments,
            session.messages[questionIndex].id,
        ) { mutableQaProgress.value = it }
        if (retryQuestion) chatRepository.answerQuestion(session.id, messageId, answer)
        else chatRepository.replaceAnswer(session.id, messageId, answer)
        refreshChats()
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine still cancels instead of showing a chat error.
        throw error
    } catch (error: Exception) {
        // Only a retried question is marked as failed. A failed replacement leaves the chat
        // unchanged and just shows the error.
        if (retryQuestion) {
            chatRepository.requestFailure(session.id, messageId, true)
            refreshChats()
        }
        showError(error.localizedMessage ?: text(R.string.error_chat))
    } finally {
        mutableChatBusy.value = false
    }
}
