package cn.draridex.jiyi

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.os.SystemClock
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StubServer

/**
 * Transcription in the background: a pending recording from the RECORD tab's result
 * through ProcessingService and the stand-in server to a record in the HISTORY tab; the network
 * wait, the used-up quota, and a summary regenerated with another template.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPhoneMicrophone::class], qualifiers = "w400dp-h3000dp")
class TranscriptionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val phone = PhoneRecorder(compose)

    @After fun tearDown() = phone.finish()

    private fun text(id: Int, vararg args: Any) = phone.text(id, *args)
    private fun records() = HistoryRepository(phone.app).records.value

    /** Signed in, records three seconds and stops: the app asks whether to transcribe it. */
    private fun recordedAndAsked(): PendingRecord {
        phone.start(signedIn = true)
        phone.recordFor(3_000)
        compose.onNodeWithText(text(R.string.transcription_confirm_title)).assertExists()
        return PendingRecordStore(phone.app).load().single()
    }

    /** Opens the record's page from the HISTORY tab and waits for its minutes. */
    private fun openRecord(record: HistoryRecord) {
        phone.tab(R.string.nav_history)
        compose.onNode(hasText(record.name.take(20), substring = true)).performClick()
        phone.waitFor { phone.shown(record.result.summary) }
    }

    @Test fun aRecordingBecomesARecordWithTranscriptAndSummaryOfItsUpload() {
        val pending = recordedAndAsked()
        val size = File(pending.path).length()
        compose.onNodeWithText(text(R.string.template_classroom_example)).performClick()
        compose.onNodeWithText(text(R.string.upload)).performClick()
        phone.waitFor(20_000) { records().isNotEmpty() }

        val record = records().single()
        assertTrue(PendingRecordStore(phone.app).load().isEmpty())
        assertEquals("classroom", record.recipe.templateId)
        // The template chosen at the confirmation sets the category, which the saved record keeps.
        assertEquals(RecordingCategory.CLASSROOM, record.category)
        assertEquals(pending.marks, record.marks)
        // The stand-in makes its minutes from the upload: the file's name, length and size.
        assertTrue(record.result.summary, record.result.summary.contains(size.toString()))
        assertTrue(record.result.transcript, record.result.transcript.contains(File(pending.path).nameWithoutExtension))
        openRecord(record)
        assertTrue(phone.shown(record.result.transcript))
    }

    @Test fun aFailedUploadWaitsForTheNetworkAndRetries() {
        recordedAndAsked()
        StubServer.state.unavailableUploads = 1
        compose.onNodeWithText(text(R.string.upload)).performClick()
        phone.tab(R.string.nav_history)
        phone.waitFor { phone.shown(text(R.string.processing_wait_network)) }
        assertTrue(records().isEmpty())
        // Retried at once, before the five-second wait of the app's clock ran out.
        val tappedAt = SystemClock.uptimeMillis()
        compose.onNodeWithText(text(R.string.retry_now)).performClick()
        phone.waitFor { records().isNotEmpty() }
        assertTrue(SystemClock.uptimeMillis() - tappedAt < 5_000)
        assertEquals(0, StubServer.state.unavailableUploads)
    }

    @Test fun aQueuedWaveIsConvertedToMp3BeforeUpload() {
        phone.start(signedIn = true)
        // A confirmed WAV in the queue and the worker started, as the audio import leaves them.
        val wave = File(phone.app.filesDir, "recordings/周会-项目进度.wav").apply { parentFile!!.mkdirs() }
        writeTone(wave, seconds = 2)
        PendingRecordStore(phone.app).add(wave, wave.name, transcriptionConfirmed = true, offerTranscription = false)
        ProcessingService.start(phone.app)
        phone.waitFor(20_000) { records().isNotEmpty() }

        // The stand-in got an MP3 (ConstantBitrateLame has no native library here: its fallback
        // encodes through the Lame stand-in) and reads two seconds from its frames.
        val job = StubServer.state.jobs.values.single()
        assertTrue(job.name, job.name.endsWith(".mp3"))
        assertEquals(2, job.audio.durationMs / 1_000)
        assertEquals(wave.path, records().single().audioPath)
        // Its name speaks of a meeting: the saved record is a meeting, and the meeting chip lists it.
        assertEquals(RecordingCategory.MEETING, records().single().category)
        phone.tab(R.string.nav_history)
        compose.onNodeWithText(text(R.string.category_meeting)).performClick()
        phone.waitFor { phone.shown(records().single().result.subtitle) }
    }

    @Test fun aRecordingOverTwoHoursBecomesAnOverviewOfItsChapters() {
        phone.start(signedIn = true)
        StubServer.state.remainingMinutes = 600
        // Silent MPEG-2 Layer III frames at 8 kbit/s (36 bytes, 36 ms each): two hours and a minute in 7 MB.
        val frame = byteArrayOf(0xFF.toByte(), 0xF3.toByte(), 0x18, 0xC4.toByte()) + ByteArray(32)
        val audio = File(phone.app.filesDir, "recordings/day-long.mp3").apply { parentFile!!.mkdirs() }
        audio.outputStream().buffered().use { out -> repeat(121 * 60_000 / 36) { out.write(frame) } }
        PendingRecordStore(phone.app).add(audio, audio.name, durationMs = 121 * 60_000L, transcriptionConfirmed = true, offerTranscription = false)
        ProcessingService.start(phone.app)
        phone.waitFor(60_000) { records().any { it.recordingOverview != null } }

        // 121 one-minute segments from the stand-in, in chapters of twenty.
        val overview = records().single { it.recordingOverview != null }.recordingOverview!!
        assertEquals(7, overview.entries.size)
        val first = records().single { it.id == overview.entries.first().recordId }
        phone.tab(R.string.nav_history)
        compose.onNode(hasText(overview.title, substring = true)).performClick()
        phone.waitFor { phone.shown(text(R.string.chapters_overview)) && phone.shown(first.name) }
    }

    /** A 16 kHz mono 16-bit WAV of a 440 Hz tone. */
    private fun writeTone(file: File, seconds: Int) {
        val samples = 16_000 * seconds
        val data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        data.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        data.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
        data.put("data".toByteArray()).putInt(samples * 2)
        repeat(samples) { data.putShort((8_000 * kotlin.math.sin(2 * Math.PI * 440 * it / 16_000.0)).toInt().toShort()) }
        file.writeBytes(data.array())
    }

    @Test fun aUsedUpQuotaShowsTheQuotaDialogAndUploadsNothing() {
        val pending = recordedAndAsked()
        StubServer.state.remainingMinutes = 0
        compose.onNodeWithText(text(R.string.upload)).performClick()
        phone.waitFor { phone.shown(text(R.string.transcription_quota_exhausted_title)) }
        assertTrue(phone.shown(text(R.string.transcription_quota_upgrade)))
        val deferred = PendingRecordStore(phone.app).load().single()
        assertEquals(pending.path, deferred.path)
        assertTrue(deferred.transcriptionQuotaBlocked)
        assertTrue(records().isEmpty())
    }

    @Test fun regeneratingWithAnotherTemplateChangesTheSummary() {
        recordedAndAsked()
        compose.onNodeWithText(text(R.string.upload)).performClick()
        phone.waitFor(20_000) { records().isNotEmpty() }
        val record = records().single()
        openRecord(record)
        compose.onNode(phone.unlabeledButton).performClick()
        compose.onNodeWithText(text(R.string.regenerate_summary)).performClick()
        compose.onNodeWithText(text(R.string.template_interview_example)).performClick()
        compose.onNodeWithText(text(R.string.regenerate_start)).performClick()
        // The regenerated minutes are saved as a new record beside the original.
        phone.waitFor { records().size == 2 }

        val regenerated = records().first { it.id != record.id }
        assertEquals("interview", regenerated.recipe.templateId)
        assertNotEquals(record.result.summary, regenerated.result.summary)
        assertEquals(record.result.transcript, regenerated.result.transcript)
        assertEquals(record.result.summary, records().first { it.id == record.id }.result.summary)
        // Back in the list, a search for the template finds the new minutes only.
        compose.onNodeWithContentDescription(text(R.string.account_back)).performClick()
        compose.onNode(hasSetTextAction()).performTextInput(regenerated.recipe.templateId)
        compose.onNode(hasText(regenerated.result.subtitle.take(10), substring = true)).performClick()
        phone.waitFor { phone.shown(regenerated.result.summary) }
    }
}
