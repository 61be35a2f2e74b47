/*
 * Keeps running counters while a backup archive is processed and throws BackupLimitException with
 * a localized message once a cap is passed. beginEntry must come before each entry's addBytes
 * calls, because it sets whether later bytes also count toward the manifest.
 */
package cn.draridex.jiyi

import android.content.Context

/** Caps entry count, total uncompressed size and manifest size of a backup archive. */
internal class BackupArchiveBudget(
    private val context: Context,
) {
    private var entries = 0
    private var totalBytes = 0L
    private var manifest = false
    private var manifestBytes = 0L

    fun beginEntry(manifest: Boolean) {
        entries += 1
        // The check runs after incrementing, so the 10,002nd call is the first to throw.
        if (entries > BACKUP_MAX_FILES + 1) {
            throw BackupLimitException(context.getString(R.string.backup_error_too_many_entries, BACKUP_MAX_FILES))
        }
        this.manifest = manifest
    }

    fun addBytes(count: Long) {
        // Subtracting instead of adding avoids Long overflow: with 4,294,967,296 bytes already
        // counted, any positive count throws.
        if (count > BACKUP_MAX_BYTES - totalBytes) {
            val sizeText = formatStorageCapacity(
                BACKUP_MAX_BYTES,
                context.resources.configuration.locales[0],
            )
            throw BackupLimitException(context.getString(R.string.backup_error_too_large, sizeText))
        }
        totalBytes += count
        if (manifest) {
            manifestBytes += count
            if (manifestBytes > BACKUP_MAX_MANIFEST_BYTES) {
                throw BackupLimitException(context.getString(R.string.backup_error_manifest_too_large))
            }
        }
    }
}
