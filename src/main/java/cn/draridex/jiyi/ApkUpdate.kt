/*
 * Downloads a release APK into cache/updates and returns it only after checking its size, SHA-256,
 * package name, version code and signing certificates. A cached file named by version and hash is
 * reused if it still passes these checks; otherwise it is deleted. Other update files, except this
 * release's partial file, are removed, and the download is written to a .part file. Only a partial
 * file that passes verification is renamed into place. Failed checks throw IllegalStateException,
 * and a failing partial file is deleted.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import java.io.File
import java.security.MessageDigest

object ApkUpdate {
    suspend fun download(
        context: Context,
        release: AppRelease,
        progress: (Int) -> Unit
    ): File {
        release.validateDownload()
        val directory = File(context.cacheDir, "updates").apply { mkdirs() }
        // The version and lowercase hash in the name mean a different release never matches this
        // cached file.
        val file = File(directory, "update-${release.versionCode}-${release.sha256.lowercase()}.apk")
        if (file.exists()) {
            runCatching { verify(context, file, release) }
                .onSuccess {
                    progress(100)
                    // This is a non-local return from download, so a verified cached file skips
                    // the network entirely.
                    return file
                }
                .onFailure { file.delete() }
        }
        val partialFile = File(directory, "${file.name}.part")
        // Removes leftovers from other releases while keeping this release's .part file.
        directory.listFiles()
            ?.filter { it.name.startsWith("update-") && it != partialFile && it != file }
            ?.forEach { it.delete() }
        downloadUpdatePartial(
            partialFile,
            release.sizeBytes,
            release.url,
            progress
        )
        try {
            verify(context, partialFile, release)
        } catch (e: Exception) {
            partialFile.delete()
            throw e
        }
        // Renaming only after verification means the final name always refers to a file that
        // passed the checks.
        if (!partialFile.renameTo(file)) throw IllegalStateException("Check failed.")
        progress(100)
        return file
    }

    private fun verify(context: Context, file: File, release: AppRelease) {
        // The size is checked first, which rejects a wrong file before it is hashed.
        if (file.length() != release.sizeBytes) throw IllegalStateException("Check failed.")
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, and the comparison below ignores case.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (!actual.equals(release.sha256, ignoreCase = true)) throw IllegalStateException("Check failed.")
        val installedPackage = context.packageManager.getPackageArchiveInfo(
            file.absolutePath,
            PackageManager.GET_SIGNING_CERTIFICATES
        ) ?: throw IllegalStateException("Invalid APK")
        if (installedPackage.packageName != context.packageName ||
            installedPackage.longVersionCode != release.versionCode.toLong()
        ) {
            throw IllegalStateException("Check failed.")
        }
        val current = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES
        )
        fun PackageInfo.signers() =
            signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet().orEmpty()
        // The update must be signed by exactly the same certificates as the installed app.
        val candidate = installedPackage.signers()
        val installed = current.signers()
        // An empty signer set is rejected so an unreadable archive cannot match an installed app
        // whose set also came back empty.
        if (candidate.isEmpty() || candidate != installed) {
            throw IllegalStateException("Check failed.")
        }
    }
}
