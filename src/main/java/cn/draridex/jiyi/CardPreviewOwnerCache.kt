package cn.draridex.jiyi

class CardPreviewOwnerCache {
    private var encoded: String? = null
    private var owner: String? = null

    fun read(session: String?, load: () -> String): String {
        // Reloads when the session changes, including to or from null.
        if (owner == null || encoded != session) {
            encoded = session
            owner = load()
        }
        return checkNotNull(owner)
    }
}
