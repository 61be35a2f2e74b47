/*
 * Keeps the chat sessions and the active session id, saved as JSON in private SharedPreferences
 * whose file name comes from AccountSession.scopedName. Every change builds a new immutable
 * sessions list and then calls persist, which writes synchronously. Messages added with
 * awaitReview stay in memory but are left out of every save. answerQuestion, replaceAnswer or
 * remove clears their ids.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

import org.json.JSONArray

class ChatSessionRepository(private val context: Context) {
    private val prefs = context.getSharedPreferences(AccountSession.scopedName(context, "recorder-chat"), Context.MODE_PRIVATE)
    private val emptyTitle = context.getString(R.string.new_conversation)
    var sessions: List<ChatSession> = emptyList()
        private set
    var activeId: String = ""
        private set
    // Ids of messages still under review; they are left out when saving.
    private val pendingReview = mutableSetOf<String>()

    init {
        if (prefs.contains("sessions")) {
            sessions = JSONArray(prefs.getString("sessions", "[]")).toObjectList { ChatSession.fromJson(it) }
        } else {
            // The old flat message list is imported only while no "sessions" key exists. Both
            // branches below persist, so the import runs once.
            val legacy = ChatRepository(context).load()
            if (legacy.isNotEmpty()) {
                sessions = listOf(ChatSession(UUID.randomUUID().toString(), context.getString(R.string.previous_conversation), System.currentTimeMillis(), legacy))
            }
        }
        activeId = prefs.getString("activeSession", "").orEmpty()
        // A stored active id that matches no session falls back to the first one, which is the
        // newest after any sort.
        if (sessions.isEmpty()) create() else {
            if (sessions.none { it.id == activeId }) activeId = sessions.first().id
            persist()
        }
    }

    /**
     * Throws NoSuchElementException if activeId matches no session. init, remove and archive keep
     * it pointing at a real session.
     */
    fun active(): ChatSession = sessions.first { it.id == activeId }

    fun create() {
        // Reuses an active session that is unarchived, untitled and empty, so repeated calls don't
        // pile up blank sessions.
        if (sessions.any { it.id == activeId && !it.archived && !it.customTitle && it.messages.isEmpty() }) return
        val session = ChatSession(UUID.randomUUID().toString(), emptyTitle, System.currentTimeMillis(), emptyList())
        sessions = listOf(session) + sessions
        activeId = session.id
        persist()
    }

    fun select(id: String) {
        if (sessions.any { it.id == id }) {
            activeId = id
            persist()
        }
    }

    fun append(id: String, message: ChatMessage, awaitReview: Boolean = false) {
        if (awaitReview) pendingReview += message.id
        // Sorting by updatedAt, newest first, moves the session just written to the top.
        sessions = sessions
            .map { session ->
                if (session.id != id) return@map session
                session.copy(
                    title = if (!awaitReview && !session.customTitle && session.messages.isEmpty() && message.role == "user") {
                        message.content.take(28)
                    } else {
                        session.title
                    },
                    updatedAt = System.currentTimeMillis(),
                    messages = session.messages + message
                )
            }
            .sortedByDescending { it.updatedAt }
        persist()
    }

    fun rename(id: String, value: String) {
        val title = value.trim().replace(Regex("\\s+"), " ")
        // Whitespace runs collapse first, so "  a \n b " becomes "a b". The 80 limit counts code
        // points, so one emoji counts once.
        if (title.isBlank() || title.codePointCount(0, title.length) > 80) return
        // Runs before any state change, so if it throws, the title stays as it was.
        SavedContentReview.require(context, title)
        sessions = sessions.map { if (it.id == id) it.copy(title = title, customTitle = true) else it }
        persist()
    }

    fun remove(id: String) {
        // Drops pending ids for the removed messages, so the set holds no ids that can never be
        // cleared.
        sessions.firstOrNull { it.id == id }?.messages?.forEach { pendingReview.remove(it.id) }
        sessions = sessions.filterNot { it.id == id }
        settleActive()
        persist()
    }

    fun archive(id: String, archived: Boolean) {
        sessions = sessions.map { if (it.id == id) it.copy(archived = archived) else it }
        // activeId is cleared so that settleActive's early return can't keep an archived session
        // active. Unarchiving leaves the active session unchanged.
        if (archived && activeId == id) {
            activeId = ""
            settleActive()
        }
        persist()
    }

    private fun settleActive() {
        if (sessions.any { it.id == activeId }) return
        activeId = sessions.firstOrNull { !it.archived }?.id.orEmpty()
        // Falls back to create when every remaining session is archived or none remain.
        if (activeId.isBlank()) create()
    }

    fun requestFailure(sessionId: String, messageId: String, failed: Boolean) {
        sessions = sessions.map { session ->
            if (session.id != sessionId) return@map session
            session.copy(messages = session.messages.map { message ->
                if (message.id == messageId) message.copy(requestFailed = failed) else message
            })
        }
        persist()
    }

    fun answerQuestion(sessionId: String, questionId: String, answer: ChatMessage) {
        // True only if the question was still pending. Removing it also lets the question be saved
        // again.
        val reviewed = pendingReview.remove(questionId)
        sessions = sessions
            .map { session ->
                if (session.id != sessionId) return@map session
                val index = session.messages.indexOfFirst { it.id == questionId && it.role == "user" }
                if (index < 0) return@map session
                val question = reviewedQuestion(session.messages[index], answer)
                val updatedAt = System.currentTimeMillis()
                // The deferred title applies only when the reviewed question is the session's
                // first message and its answer wasn't blocked.
                val title = if (reviewed && index == 0 && !session.customTitle && !answer.contentBlocked) question.content.take(28) else session.title
                // Splices question and answer in at index. For example, [q, x] with index 0
                // becomes [q', answer, x].
                session.copy(title = title, updatedAt = updatedAt, messages = session.messages.take(index) + question + answer + session.messages.drop(index + 1))
            }
            .sortedByDescending { it.updatedAt }
        persist()
    }

    fun replaceAnswer(sessionId: String, messageId: String, answer: ChatMessage, questionId: String? = null) {
        questionId?.let(pendingReview::remove)
        sessions = sessions
            .map { session ->
                if (session.id != sessionId) return@map session
                val updatedAt = System.currentTimeMillis()
                session.copy(updatedAt = updatedAt, messages = session.messages.map { message ->
                    when (message.id) {
                        // Gives the new answer a fresh id, so it never keeps the id of the message
                        // it replaces.
                        messageId -> answer.copy(id = "assistant-${UUID.randomUUID()}-${System.currentTimeMillis()}")
                        questionId -> reviewedQuestion(message, answer)
                        else -> message
                    }
                })
            }
            .sortedByDescending { it.updatedAt }
        persist()
    }

    private fun reviewedQuestion(question: ChatMessage, answer: ChatMessage): ChatMessage =
        if (answer.contentBlocked) {
            question.copy(
                content = context.getString(R.string.saved_content_blocked),
                attachments = emptyList(),
                requestFailed = false,
                contentBlocked = true
            )
        } else {
            question.copy(requestFailed = false)
        }

    /**
     * Existing sessions win on id clashes. The returned count covers only sessions that were new.
     */
    internal fun merge(restored: List<ChatSession>): Int {
        val known = sessions.map { it.id }.toSet()
        val added = restored.filterNot { it.id in known }
        sessions = (sessions + added).sortedByDescending { it.updatedAt }
        persist()
        return added.size
    }

    private fun persist() {
        val array = JSONArray()
        sessions.forEach { session ->
            array.put(session.copy(messages = session.messages.filterNot { it.id in pendingReview }).toJson())
        }
        // commit writes synchronously, and check throws IllegalStateException if it returns false.
        check(prefs.edit().putString("sessions", array.toString()).putString("activeSession", activeId).commit())
    }
}
