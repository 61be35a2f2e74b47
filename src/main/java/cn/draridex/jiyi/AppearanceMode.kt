/*
 * Resolves a stored appearance setting to one of three modes, which then decide dark styling.
 */
package cn.draridex.jiyi

internal enum class AppearanceMode(val storedValue: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark");

    fun isDark(systemDark: Boolean): Boolean = when (this) {
        SYSTEM -> systemDark
        LIGHT -> false
        DARK -> true
    }

    companion object {
        /**
         * Unmatched or null values fall back to legacyDark; both null give SYSTEM.
         */
        fun fromStored(value: String?, legacyDark: Boolean?): AppearanceMode =
            entries.firstOrNull { it.storedValue == value } ?: when (legacyDark) {
                true -> DARK
                false -> LIGHT
                null -> SYSTEM
            }
    }
}
