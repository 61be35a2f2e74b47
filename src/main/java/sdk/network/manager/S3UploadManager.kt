/*
 * Uploads a local file in parts through presigned URLs: the API is asked for one URL per part,
 * each slice of the file is sent by HTTP PUT, and the returned ETags are gathered. A completion
 * request then carries those ETags together with the device and time values. uploadFileAsync runs
 * these steps in that fixed order on a daemon worker thread and reports the result through
 * callbacks. uploadChunksSync does the part uploads, reporting progress as a fraction of bytes
 * sent. The HTTP client is created lazily and shared by every upload that runs on the pool.
 */
package sdk.network.manager

import com.albeto.sdk.internalimpl.AlphardModuleDelegate
import com.albeto.sdk.internalimpl.AlpheratzStateCoordinator
import com.albeto.sdk.internalimpl.MarkabProcessorFactory
import com.albeto.sdk.internalimpl.RegorServiceAccess
import com.albeto.sdk.internalimpl.ScheatEventController
import com.albeto.sdk.internalimpl.ShaulaTaskScheduler

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import okhttp3.Request

import retrofit2.Response

import sdk.NiceBuildSdk
import sdk.network.ApiService
import sdk.network.model.CompletedPart
import sdk.network.model.PresignedPart
import sdk.network.model.S3UploadCacheData
import sdk.util.Logger

class S3UploadManager(private val apiService: ApiService) {

    /**
     * Built on the first read of value; Kotlin's default lazy mode is synchronized, so concurrent
     * uploads on different pool threads get one shared instance.
     */
    private val okHttpClient = lazy(RegorServiceAccess.process_item_data)

    /**
     * A cached pool adds a thread for each concurrent upload and reuses idle ones. Daemon threads
     * do not keep the JVM alive, so an unfinished upload can be cut off at exit.
     */
    private val executor = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "S3Upload-" + System.currentTimeMillis()).apply { isDaemon = true }
    }

    // Cache state of the current upload
    private var currentUploadCache: S3UploadCacheData? = null

    /**
     * Runs the given block on the IO dispatcher and returns the String that block produces.
     */
    suspend fun uploadFile(
        filePath: String,
        fileSize: Long,
        fileType: String,
        snType: String,
        sn: String,
        startTime: Long,
        endTime: Long,
        timezone: Int,
        zoneMins: Int,
        onProgress: (Float) -> Unit
    ): String = withContext(
        Dispatchers.IO,
        AlpheratzStateCoordinator(
            filePath,
            fileSize,
            fileType,
            sn,
            snType,
            startTime,
            endTime,
            timezone,
            zoneMins,
            this@S3UploadManager,
            onProgress,
            null
        ) as suspend CoroutineScope.() -> String
    )

    /**
     * Async file upload method, executed in a chained way, no coroutines needed
     * 
     * @param filePath File path
     * @param fileSize File size in bytes
     * @param fileType File type/extension
     * @param snType Serial number type
     * @param sn Serial number
     * @param startTime Start time
     * @param endTime End time
     * @param timezone Timezone offset
     * @param zoneMins Zone minutes
     * @param onProgress Progress callback (0.0 to 1.0)
     * @param onSuccess Success callback with fileId
     * @param onError Error callback
     */
    fun uploadFileAsync(
        filePath: String,
        fileSize: Long,
        fileType: String,
        snType: String,
        sn: String,
        startTime: Long,
        endTime: Long,
        timezone: Int,
        zoneMins: Int,
        onProgress: (Float) -> Unit,
        onSuccess: (String) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // The caller returns at once, and every callback runs on the pool thread, not on the
        // calling thread.
        executor.execute {
            try {
                // A missing token throws here, is caught below and reaches onError before any
                // network call is made.
                val apiToken = NiceBuildSdk.getApiToken() 
                    ?: throw IllegalStateException("SDK not initialized or API token not available")
                
                Logger.d("Starting async file upload: $filePath")
                Logger.d("File info: size=$fileSize, type=$fileType, sn=$sn, snType=$snType")
                Logger.d("Time info: startTime=$startTime, endTime=$endTime, timezone=$timezone, zoneMins=$zoneMins")
                
                // Step 1: Generate presigned URLs (synchronous)
                Logger.d("Starting to generate presigned URLs")
                // runBlocking is used because this code is not in a coroutine. It blocks only the
                // pool thread until the suspend API call returns.
                val presignedResponse = runBlocking {
                    apiService.generatePresignedUrls(apiToken, fileType, fileSize)
                }
                
                // A non-2xx reply becomes an IOException, and its message includes the Response's
                // string form.
                if (!presignedResponse.isSuccessful) {
                    throw IOException("Failed to generate presigned URLs: $presignedResponse")
                }
                
                // A successful reply with no body is still treated as a failure.
                val presignedData = presignedResponse.body() 
                    ?: throw IOException("Presigned data is empty")
                
                Logger.d("Presigned URLs generated successfully: fileId=${presignedData.fileId}, uploadId=${presignedData.uploadId}")
                Logger.d("Chunk info: count=${presignedData.parts.size}, chunkSize=${presignedData.chunkSize}")
                
                // Step 2: Upload file chunks (synchronous)
                Logger.d("Starting to upload file chunks")
                val file = File(filePath)
                // The list order of the server's parts decides which byte range each part
                // receives.
                val completedParts = uploadChunksSync(file, presignedData.parts, presignedData.chunkSize, onProgress)
                Logger.d("File chunks upload completed, total ${completedParts.size} chunks")
                
                // Step 3: Complete upload (synchronous)
                Logger.d("Starting complete upload request")
                // Blocks until the completion call built from these values returns. Only
                // isSuccessful is checked on the untyped Response.
                val completeResponse = runBlocking(
                    block = ScheatEventController(
                        this@S3UploadManager,
                        apiToken,
                        presignedData,
                        file,
                        endTime,
                        startTime,
                        snType,
                        sn,
                        completedParts,
                        fileType,
                        timezone,
                        zoneMins,
                        null
                    ) as suspend CoroutineScope.() -> Response<*>
                )
                
                if (!completeResponse.isSuccessful) {
                    throw IOException("Complete upload failed: $completeResponse")
                }
                
                Logger.d("File upload completed")
                // The file id comes from the presign reply, not from the completion reply. If
                // onSuccess throws, the catch below also calls onError.
                onSuccess(presignedData.fileId)
                
            } catch (e: Exception) {
                // This catches exceptions from every step, including any thrown by the onProgress
                // callback.
                Logger.e(e, "Async file upload failed")
                onError(e)
            }
        }
    }

    /**
     * Feeds the whole file to an MD5 digest in 8 KiB reads. Each digest byte is then turned into
     * text by the given transform and joined with no separator.
     */
    private fun calculateMD5(file: File): String {
        val md = MessageDigest.getInstance("MD5")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(8192)
            var read: Int
            // The also block stores the count before the comparison. A result of -1 means end of
            // file.
            while (input.read(buffer).also { read = it } != -1) {
                md.update(buffer, 0, read)
            }
        }
        return md.digest().joinToString("", transform = AlphardModuleDelegate.process_item_data)
    }

    /**
     * The coroutine counterpart of uploadChunksSync; it runs the given block on the IO dispatcher.
     */
    private suspend fun uploadChunks(
        file: File,
        parts: List<PresignedPart>,
        chunkSize: Long,
        onProgress: (Float) -> Unit
    ): List<CompletedPart> = withContext(
        Dispatchers.IO,
        MarkabProcessorFactory(
            this@S3UploadManager,
            file,
            parts,
            chunkSize,
            onProgress,
            null
        ) as suspend CoroutineScope.() -> List<CompletedPart>
    )

    /**
     * Stops at the first failed part or missing ETag by throwing, so no partial list is returned.
     */
    @Throws(IOException::class)
    fun uploadChunksSync(
        file: File,
        parts: List<PresignedPart>,
        chunkSize: Long,
        onProgress: (Float) -> Unit
    ): ArrayList<CompletedPart> {
        val completedParts = ArrayList<CompletedPart>()
        val fileSize = file.length()
        var uploadedBytes = 0L

        Logger.d("Starting to process file chunks (sync): fileSize=$fileSize, chunkSize=$chunkSize, chunkCount=${parts.size}")

        // The channel allows positioned reads, so each part is read at its own offset.
        val randomAccessFile = FileInputStream(file)
        val fileChannel: FileChannel = randomAccessFile.channel

        try {
            parts.forEachIndexed { chunkIndex, part ->
                val start = chunkIndex * chunkSize
                val end = minOf(start + chunkSize, fileSize)
                val currentChunkSize = end - start

                Logger.d("Starting to upload chunk ${chunkIndex + 1}: start=$start, end=$end, size=$currentChunkSize")

                // Read current chunk data
                val chunkBuffer = ByteArray(currentChunkSize.toInt())
                // Moves to the part's offset and fills the buffer with a single read call.
                fileChannel.position(start)
                fileChannel.read(ByteBuffer.wrap(chunkBuffer))

                // Create request
                val requestBody = ShaulaTaskScheduler.process_item_data(chunkBuffer, currentChunkSize.toInt())
                // Each part is PUT to its own presigned URL.
                val request = Request.Builder()
                    .url(part.presignedUrl)
                    .put(requestBody)
                    .build()

                // The call is synchronous and holds the thread until the server replies.
                val response = okHttpClient.value.newCall(request).execute()

                // use closes the response even when an exception is thrown. The block's last
                // expression, the ETag, becomes its value.
                val eTag = response.use {
                    // Check if response is successful
                    if (!response.isSuccessful) {
                        // The log holds the code and message; the exception names the 1-based part
                        // number.
                        val code = ShaulaTaskScheduler.process_item_data(response)
                        val message = ShaulaTaskScheduler.update_internal_state(response)
                        Logger.e("Chunk ${chunkIndex + 1} upload failed: code=$code, message=$message")
                        throw IOException("Upload chunk ${chunkIndex + 1} failed: $code")
                    }

                    // Get ETag of current chunk
                    ShaulaTaskScheduler.retrieve_config_value(response)
                        ?: throw IOException("ETag not found in response for chunk ${chunkIndex + 1}")
                }

                // Record completed chunk information
                completedParts.add(
                    CompletedPart(
                        partNumber = part.partNumber,
                        eTag = eTag
                    )
                )

                // Update progress
                uploadedBytes += currentChunkSize
                // In the example above, the first part gives 5242880 / 12000000 ≈ 0.437. An empty
                // file gives 0/0, which is NaN.
                val progress = uploadedBytes.toFloat() / fileSize
                onProgress(progress)

                Logger.d("Chunk ${chunkIndex + 1} upload completed: eTag=$eTag, progress=${(progress * 100).toInt()}%")
            }
        } finally {
            // Runs on success and on failure, so the file handle is released either way.
            fileChannel.close()
        }

        // Parts are in the same order as the presigned list, each paired with its partNumber and
        // ETag.
        return completedParts
    }
}
