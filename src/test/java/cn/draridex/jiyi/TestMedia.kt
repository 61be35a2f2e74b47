package cn.draridex.jiyi

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** Audio the tests make, the other apps they play (a documents provider), and the services they run. */
object TestMedia {
    const val AUTHORITY = "test.documents"

    /** A 16-bit PCM mono WAV of the given length: a tone at pitch Hz. */
    fun wave(file: File, millis: Int, pitch: Int, rate: Int = 16_000): File {
        val samples = rate * millis / 1000
        val data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(samples) { data.putShort((Math.sin(2 * Math.PI * pitch * it / rate) * 8000).toInt().toShort()) }
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        file.parentFile?.mkdirs()
        file.writeBytes(header.array() + data.array())
        return file
    }

    /**
     * Offers a file through the documents provider, as another app's picker or share would. Its
     * bytes are handed to the resolver directly: a provider's file descriptor needs java.io opened
     * to Robolectric, which this JVM does not do.
     */
    fun offer(file: File): Uri {
        Robolectric.setupContentProvider(Documents::class.java, AUTHORITY)
        Documents.files[file.name] = file
        val uri = Uri.parse("content://$AUTHORITY/${file.name}")
        shadowOf(AppHarness.context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        return uri
    }

    /** A document the user picks in the system's document picker, kept in file. */
    fun document(file: File): Uri {
        val uri = Uri.parse("content://$AUTHORITY/${file.name}")
        val resolver = shadowOf(AppHarness.context.contentResolver)
        resolver.registerOutputStreamSupplier(uri) { file.outputStream() }
        resolver.registerInputStreamSupplier(uri) { file.inputStream() }
        return uri
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val running = mutableMapOf<Class<*>, ServiceController<out Service>>()

    /**
     * Runs the services the app started, as Android would: the first start creates the service, a
     * later one reaches the running instance, and one that stopped itself is destroyed first.
     */
    @Suppress("UNCHECKED_CAST")
    fun runStartedServices(application: Application = AppHarness.context as Application) {
        while (true) {
            val intent = shadowOf(application).nextStartedService ?: break
            val type = Class.forName(intent.component!!.className) as Class<Service>
            val current = running[type]?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
            if (current == null) running.remove(type)?.destroy()
            (current ?: Robolectric.buildService(type, intent).create().also { running[type] = it })
                .withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** Ends the services still running, so the next test starts without them. */
    fun stopServices() {
        running.values.forEach { runCatching { it.destroy() } }
        running.clear()
    }

    private var startId = 0

    /** Another app's documents: each file under its name, with its display name, size and date. */
    class Documents : ContentProvider() {
        companion object {
            val files = mutableMapOf<String, File>()
        }

        override fun onCreate() = true
        override fun getType(uri: Uri): String =
            if (uri.lastPathSegment.orEmpty().endsWith(".wav")) "audio/wav" else "application/octet-stream"

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val file = files.getValue(uri.lastPathSegment!!)
            val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "last_modified")
            return MatrixCursor(columns).apply {
                addRow(columns.map {
                    when (it) {
                        OpenableColumns.DISPLAY_NAME -> file.name
                        OpenableColumns.SIZE -> file.length()
                        "last_modified" -> file.lastModified()
                        else -> null
                    }
                })
            }
        }

        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}

/**
 * The platform's extractor reads a PCM WAV as one audio/raw track; Robolectric's only knows the
 * sources a test registers, so a WAV is registered from its own header when it is opened.
 */
@Implements(MediaExtractor::class)
class WaveExtractorShadow : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(path: String) {
        val wave = PcmWaveSource.inspect(File(path))
        if (wave != null) {
            val pcm = ByteArray(wave.bytes.toInt()).also { RandomAccessFile(path, "r").use { raf -> raf.seek(wave.offset); raf.readFully(it) } }
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/raw", wave.sampleRate, wave.channels), pcm)
        }
        super.setDataSource(path)
    }
}

/** The platform's extractor reads an MP3 (MPEG audio frames) as one audio/mpeg track; Robolectric's is told so here. */
@Implements(MediaExtractor::class)
class Mp3ExtractorShadow : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(path: String) {
        val bytes = File(path).readBytes()
        if (bytes.size > 1 && bytes[0] == 0xFF.toByte() && bytes[1].toInt() and 0xE0 == 0xE0) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mpeg", 16_000, 1), bytes)
        }
        super.setDataSource(path)
    }
}

/** A device gives every activity the id of its task; Robolectric gives 0, which no task has. */
@Implements(Activity::class)
class TaskShadow : ShadowActivity() {
    @Implementation
    override fun getTaskId(): Int = 1
}
