/*
 * Picks a native runtime for the device ABI from a bundled JSON manifest, then fetches, unpacks
 * and loads its shared libraries. select builds pins for the archive and for each library.
 * download reuses an already verified directory; otherwise it fetches and checks the zip, then
 * calls unpack, which stages the files and then swaps the directory in. load must follow a
 * successful download because it verifies the files again.
 */
package cn.draridex.jiyi

import android.content.Context
import android.os.Build
import android.os.Process
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject
import java.io.File
import java.util.zip.ZipInputStream

val VOICEPRINT_ASSET_BASE: String
    get() = AppRegionConfig.voiceprintModelBaseUrl

class VoiceprintRuntime private constructor(
    val name: String,
    private val archive: VoiceprintPin,
    private val libraries: Map<String, VoiceprintPin>
) {
    val archiveName = "$name.zip"

    fun directory(context: Context): File =
        File(context.noBackupFilesDir, "voiceprint-runtime/$name")

    /**
     * Any exception while reading a library, such as an I/O failure, counts as not verified
     * instead of propagating.
     */
    fun verify(directory: File): Boolean = runCatching {
        libraries.all { (fileName, pin) -> pin.matches(File(directory, fileName)) }
    }.getOrDefault(false)

    suspend fun download(context: Context): File {
        val destination = directory(context)
        if (verify(destination)) return destination
        val parent = checkNotNull(destination.parentFile)
        check(parent.isDirectory || parent.mkdirs())
        // The part file's name includes the archive hash, so each pin gets its own partial file.
        val archiveFile = File(parent, "$archiveName-${archive.sha256}.part")
        downloadUpdatePartial(
            archiveFile,
            archive.bytes,
            "$VOICEPRINT_ASSET_BASE/$archiveName",
            {}
        )
        // On mismatch the lazy message block deletes the part file before the failure is raised,
        // so the next call starts from nothing.
        check(archive.matches(archiveFile)) {
            check(archiveFile.delete())
            "Voiceprint runtime checksum mismatch"
        }
        unpack(archiveFile, destination)
        archiveFile.delete()
        return destination
    }

    // Extracts into a staging directory first and only swaps it in once every library is verified.
    private suspend fun unpack(archiveFile: File, destination: File) {
        val parent = checkNotNull(destination.parentFile)
        val staging = File(parent, "${destination.name}.staging")
        check(!staging.exists() || staging.deleteRecursively())
        check(staging.mkdir())
        val seen = linkedSetOf<String>()
        try {
            ZipInputStream(archiveFile.inputStream().buffered()).use { input ->
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val entry = input.nextEntry ?: break
                    // Each entry must name a pinned library, appear only once and not be a
                    // directory; anything else aborts the unpack and discards the staging
                    // directory.
                    val expected = checkNotNull(libraries[entry.name])
                    check(!entry.isDirectory && seen.add(entry.name))
                    val output = File(staging, entry.name)
                    output.outputStream().use { stream ->
                        check(output.setReadOnly())
                        // The copied length must equal the pinned size. Calling sync makes the
                        // bytes durable before they are hashed and renamed.
                        check(input.copyTo(stream) == expected.bytes)
                        stream.fd.sync()
                    }
                    check(expected.matches(output))
                    input.closeEntry()
                }
            }
            // The archive must supply exactly the pinned library set, with nothing missing and
            // nothing extra.
            check(seen == libraries.keys)
            currentCoroutineContext().ensureActive()
            check(!destination.exists() || destination.deleteRecursively())
            check(staging.renameTo(destination))
        } finally {
            // This also runs after success, but by then the rename has moved staging away, so it
            // only cleans up after a failure.
            staging.deleteRecursively()
        }
    }

    fun load(directory: File) = synchronized(loadLock) {
        // loaded lives in the companion object, so after the first successful load every later
        // call returns at once, even for another runtime.
        if (loaded) return@synchronized
        check(verify(directory))
        try {
            // Libraries load in libraryOrder; a LinkageError is rethrown as VoiceprintException
            // with the original error kept as its cause.
            libraryOrder.forEach { System.load(File(directory, it).absolutePath) }
        } catch (error: LinkageError) {
            throw VoiceprintException(R.string.voiceprint_failed).initCause(error)
        }
        loaded = true
    }

    companion object {
        private val libraryOrder = listOf("libonnxruntime.so", "libsherpa-onnx-jni.so")
        private val loadLock = Any()
        private var loaded = false

        fun select(context: Context): VoiceprintRuntime? {
            val root = context.assets.open("voiceprint/runtime.json")
                .bufferedReader()
                .use { JSONObject(it.readText()) }
            val abis = root.getJSONObject("abis")
            // The last path segment of nativeLibraryDir is the installed ABI, and arm64 and arm
            // are mapped to the manifest names; for example, arm64 becomes arm64-v8a.
            val installed = File(context.applicationInfo.nativeLibraryDir).name
            val installedAlias = when (installed) {
                "arm64" -> "arm64-v8a"
                "arm" -> "armeabi-v7a"
                else -> installed
            }
            // Otherwise use the first supported ABI of the process's bitness that the manifest
            // lists. If none matches, return null.
            val abi = if (abis.has(installedAlias)) installedAlias else {
                (if (Process.is64Bit()) Build.SUPPORTED_64_BIT_ABIS else Build.SUPPORTED_32_BIT_ABIS)
                    .firstOrNull(abis::has)
            } ?: return null
            val value = abis.getJSONObject(abi)
            val libraries = value.getJSONObject("libraries")
            // The name joins the manifest id and the ABI, for example id-arm64-v8a. It names both
            // the zip file and the runtime directory.
            return VoiceprintRuntime(
                name = "${root.getString("id")}-$abi",
                archive = VoiceprintPin(value),
                libraries = libraryOrder.associateWith { VoiceprintPin(libraries.getJSONObject(it)) }
            )
        }
    }
}
