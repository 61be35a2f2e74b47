/*
 * Holds one shared-link request, which gets a random id and an owner, and saves it for state
 * restoration as a flat list.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import java.util.UUID

data class SharedMediaLinkRequest(val owner: String, val id: String, val urls: List<String>) {
    /**
     * Duplicates are dropped and the first occurrence is kept, so [a, b] plus [b, c] gives [a, b,
     * c].
     */
    fun append(links: List<String>) = copy(urls = (urls + links).distinct())
    companion object {
        fun create(owner: String, urls: List<String>) =
            SharedMediaLinkRequest(owner, UUID.randomUUID().toString(), urls)

        val Saver: Saver<SharedMediaLinkRequest, Any> = listSaver(
            save = { request ->
                request?.let { listOf(it.owner, it.id) + it.urls } ?: emptyList()
            },
            restore = { values ->
                values.takeIf { it.size >= 3 }?.let {
                    // The list is laid out as owner, id, then the URLs, so a request with no URLs
                    // restores as null.
                    SharedMediaLinkRequest(it[0], it[1], it.drop(2))
                }
            }
        )
    }
}
