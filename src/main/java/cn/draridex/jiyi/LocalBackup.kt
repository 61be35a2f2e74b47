/*
 * Holds private caps of 4 GiB total size, 10,000 files and a 64 MiB manifest, plus the manifest
 * entry's name.
 */
package cn.draridex.jiyi

// Size and count limits for local backup archives.
private const val BACKUP_MAX_BYTES = 4L * 1024 * 1024 * 1024
private const val BACKUP_MAX_FILES = 10_000
private const val BACKUP_MAX_MANIFEST_BYTES = 64L * 1024 * 1024
private const val BACKUP_MANIFEST = "manifest.json"
