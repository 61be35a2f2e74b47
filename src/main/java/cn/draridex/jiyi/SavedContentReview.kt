/*
 * Screens user text against content rules before saving, returning a string resource id where 0
 * means allowed. Rules are parsed once from a bundled JSON asset and cached. reviewRemote() runs
 * the local check first, then asks the server only for mainland-China builds with a signed-in
 * account. require() throws, while allow() and allowRemote() show feedback and return false.
 */
package cn.draridex.jiyi

import android.content.Context
import java.util.concurrent.CancellationException
import kotlin.sequences.Sequence
import org.json.JSONArray
import org.json.JSONObject

object SavedContentReview {
    @Volatile
    private var rules: SavedContentRules? = null

    /**
     * Double-checked locking: the volatile field lets later calls skip the lock, and the second
     * read inside the lock stops two threads from parsing the asset twice.
     */
    private fun rules(context: Context): SavedContentRules {
        rules?.let {
            return it
        }
        synchronized(this) {
            rules?.let {
                return it
            }
            return context.assets.open("stored-content-rules.json").bufferedReader()
                .use { SavedContentRules(JSONObject(it.readText())) }
                .also { rules = it }
        }
    }

    /**
     * Blank entries are skipped; any failure loading or applying the rules, such as a missing
     * asset or a bad pattern, yields the unavailable message instead of 0.
     */
    fun error(context: Context, content: Iterable<String>): Int {
        return try {
            if (content.any { it.isNotBlank() && rules(context).rejects(it) }) {
                R.string.saved_content_blocked
            } else {
                0
            }
        } catch (error: Exception) {
            R.string.saved_content_review_unavailable
        }
    }

    suspend fun reviewRemote(context: Context, operation: String, vararg content: String): Int {
        val localError = error(context, content.asList())
        if (localError != 0) return localError
        val values = content.map(String::trim).filter(String::isNotEmpty)
        if (values.isEmpty() || !AppRegionConfig.isChinaMainland() || AccountSession.read(context) == null) {
            return 0
        }
        return try {
            RecorderApi(context).reviewStoredContent(operation, values)
            0
        } catch (error: CancellationException) {
            throw error
        } catch (error: RecorderApiException) {
            mapRemoteFailure(error.code, error.statusCode)
        } catch (error: Exception) {
            R.string.saved_content_review_unavailable
        }
    }

    /**
     * A policy code, 422 or 429 counts as blocked; any other failure, e.g. status 500, means
     * review was unavailable.
     */
    internal fun mapRemoteFailure(code: String, statusCode: Int): Int {
        return if (
            code == "CONTENT_POLICY_BLOCKED" ||
            statusCode == 422 ||
            statusCode == 429
        ) {
            R.string.saved_content_blocked
        } else {
            R.string.saved_content_review_unavailable
        }
    }

    fun require(context: Context, vararg content: String) = require(context, content.asList())

    fun require(context: Context, content: Iterable<String>) {
        val error = error(context, content)
        if (error != 0) throw SavedContentException(error, context.getString(error))
    }

    fun allow(context: Context, vararg content: String): Boolean {
        val error = error(context, content.asList())
        if (error == 0) return true
        val message = context.getString(error)
        RecorderFeedback.show(RecorderFailure("saved-content", message, message))
        return false
    }

    suspend fun allowRemote(context: Context, operation: String, vararg content: String): Boolean {
        val error = reviewRemote(context, operation, *content)
        if (error == 0) return true
        val message = context.getString(error)
        RecorderFeedback.show(RecorderFailure("saved-content", message, message))
        return false
    }

    /**
     * Only strings new in after are checked: with before {a:"x"} and after {a:"x",b:"y"}, only "y"
     * is reviewed. Matching is by value, so a string moved to another key is not rechecked.
     */
    fun requireChanges(context: Context, before: JSONObject, after: JSONObject) {
        val old = before.text().toHashSet()
        require(context, after.text().filterNot(old::contains).asIterable())
    }

    /**
     * Walks JSON recursively, yielding only string values; keys, numbers, booleans and nulls are
     * ignored.
     */
    private fun Any?.text(): Sequence<String> = when (this) {
        is String -> sequenceOf(this)
        is JSONObject -> keys().asSequence().flatMap { opt(it).text() }
        is JSONArray -> (0 until length()).asSequence().flatMap { opt(it).text() }
        else -> emptySequence()
    }
}
