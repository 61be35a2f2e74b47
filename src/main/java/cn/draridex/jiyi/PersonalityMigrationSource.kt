/*
 * Identifies one transcript of a record, in one language, as a migration source.
 */
package cn.draridex.jiyi

import java.security.MessageDigest

internal data class PersonalityMigrationSource(
    val recordId: String,
    val language: String,
    val result: RecordingResult,
    val snapshot: HistoryRecord? = null,
) {
    /**
     * Lowercase hex SHA-256 of the versioned, NUL-separated record id, language and transcript;
     * the snapshot is not part of it.
     */
    val signature: String get() = MessageDigest.getInstance("SHA-256").digest(
        "v1\u0000$recordId\u0000$language\u0000${result.transcript}".toByteArray(),
    ).joinToString("") { "%02x".format(it) }
}
