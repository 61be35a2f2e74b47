package cn.draridex.jiyi

class CardPreviewOwnerCache {
    private var encoded: String? = null
    private var owner: String? = null

    fun read(session: String?, load: () -> String): String {
        // Reloads when the session changes, including to or from null. The session is kept only
        // once the load has returned, so a throwing load is retried on the next read.
        if (owner == null || encoded != session) {
            owner = load()
            encoded = session
        }
        return checkNotNull(owner)
    }
}
