/*
 * Turns decoded audio into 16-bit sample arrays and passes them on through callable classes.
 * EncodedSource and PrepareSession both convert each PCM byte block from AudioBatchMerger.decode
 * into shorts before emitting it. PrepareSession hands that decoding to runWithAins and wraps each
 * sink result as a chunk, while SoftwareSampleWriter writes samples to a stream.
 */
/*
 * Turns a card recording into a playable WAV or MP3 file. prepare settles the codec and whether
 * the file is framed, meaning each unit starts with an 8-byte header whose first 4 bytes are a
 * big-endian payload length in 1..4096. Unframed PCM is wrapped directly; everything else goes
 * through encodeSoftwareDecoded. That method has decode push fixed-size sample blocks into a sink,
 * optionally passing them through runWithAins first. Output is built in a ".part" file that a
 * finally block always deletes, and strip reuses the same header parsing to copy out only the
 * payloads.
 */
package cn.draridex.jiyi

import android.content.Context
import com.evmevel.sdk.AudioCodec
import com.evmevel.sdk.AudioFormat
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Card decode and audio preparation.
 */
internal object RecordingCardDecoder {

    internal class SoftwareSampleWriter(private val out: BufferedOutputStream) {
        suspend operator fun invoke(ss: ShortArray, read: Int) {
            writeShortSamples(out, ss, read)
        }
    }

    internal class EncodedSource(
        private val context: Context,
        private val encoded: File
    ) {
        suspend operator fun invoke(emit: suspend (ShortArray) -> Unit) {
            AudioBatchMerger.decode(context, encoded) { pcm16 ->
                // Little-endian 16-bit PCM bytes to samples
                val ss = ShortArray(pcm16.size / 2)
                // An odd trailing byte is dropped, so 5 bytes yield 2 samples, and get fills
                // exactly ss.size shorts.
                ByteBuffer.wrap(pcm16).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(ss)
                emit(ss)
            }
        }
    }

    internal class PrepareSession(
        private val mode: CardAinsMode,
        private val context: Context,
        private val stripped: File
    ) {
        suspend operator fun invoke(send: suspend (Mp3PcmChunk) -> Unit) {
            // copyOf(read) gives each chunk its own array of exactly read samples, so a 1024-slot
            // buffer with read 300 sends 300.
            runWithAins(
                mode = mode,
                produce = { emit ->
                    AudioBatchMerger.decode(context, stripped) { pcm16 ->
                        val ss = ShortArray(pcm16.size / 2)
                        ByteBuffer.wrap(pcm16).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(ss)
                        emit(ss)
                    }
                },
                // 16 kHz mono chunks
                consume = { ss, read -> send(Mp3PcmChunk(ss.copyOf(read), 16_000, 1)) }
            )
        }
    }

  /**
   * Only the first 4 bytes are checked, so an unframed stream whose opening bytes read as 1..4096
   * (for example 00 00 01 00, which is 256) also counts as framed. A file shorter than 4 bytes
   * returns false.
   */
  fun framed(source: File) = source.inputStream().use { input ->
    ByteArray(4).let { header ->
      input.read(header) == 4 && header.be32().let { it in 1..4096 }
    }
  }

  // The codec of a downloaded file when no hint is given: unframed PCM output was already decoded
  // by the SDK, and anything else keeps the codec the download asked for.
  private fun CardDownload.audioCodec(framed: Boolean): AudioCodec =
    if (format == AudioFormat.PCM && !framed) AudioCodec.PCM else codec

  private fun ByteArray.be32() = java.nio.ByteBuffer.wrap(this).order(java.nio.ByteOrder.BIG_ENDIAN).int

  suspend fun prepare(
    context: Context,
    source: File,
    request: CardDownload,
    hint: AudioCodec?,
    mp3Output: Boolean = false,
    ainsMode: CardAinsMode? = null
  ): File = withContext(Dispatchers.IO) {
    // An explicit hint wins. Otherwise the request picks the codec, given whether the file is
    // framed.
    val codec = hint ?: request.audioCodec(framed(source))
    val duration = request.frameUs
    val frameBytes = request.frameBytes
    if (codec != AudioCodec.PCM) {
      return@withContext prepareCardSource(request, source, codec, ainsMode, mp3Output, context)
    }
    val target = File(context.cacheDir, source.nameWithoutExtension + ".wav")
    // Only unframed PCM with no noise suppression is wrapped straight into a WAV in the cache
    // directory at the request's sample rate. Framed PCM is still run through the software
    // decoder.
    if (ainsMode == null && !framed(source)) {
      return@withContext cardPcmToWav(source, target, request.sampleRate)
    }
    return@withContext encodeSoftwareDecoded(source, codec, duration, frameBytes, framed(source), mp3Output, ainsMode)
  }

  suspend fun encodeSoftwareDecoded(
    source: File,
    codec: AudioCodec,
    duration: Int,
    frameBytes: Int,
    framed: Boolean,
    mp3Output: Boolean,
    ainsMode: CardAinsMode?
  ): File {
    if (!mp3Output) {
      // Samples are staged as raw 16-bit PCM next to the source, and the WAV is always written at
      // 16000 Hz. The staging file is removed on success and on failure.
      val pcm = File(source.path + ".pcm.part")
      try {
        pcm.outputStream().buffered().use { output ->
          if (ainsMode != null) {
            runWithAins(
              mode = ainsMode,
              produce = { sink -> decode(source, codec, duration, frameBytes, framed, sink) },
              consume = { samples, count -> writeShortSamples(output, samples, count) }
            )
          } else {
            decode(source, codec, duration, frameBytes, framed) { writeShortSamples(output, it, it.size) }
          }
        }
        // Only a ".raw" suffix is replaced: "a.raw" becomes "a.wav", while "a.bin" becomes
        // "a.bin.wav".
        return cardPcmToWav(pcm, File(source.path.removeSuffix(".raw") + ".wav"), 16000)
      } finally {
        pcm.delete()
      }
    }
    val destination = File(source.path.removeSuffix(".raw") + ".mp3")
    val part = File(destination.path + ".part")
    try {
      StreamingMp3Encoder.write(
        file = part,
        produce = { feed ->
          val sink: suspend (ShortArray) -> Unit = { frame ->
            feed(Mp3PcmChunk(frame, 16_000, 1))
          }
          if (ainsMode != null) {
            runWithAins(
              mode = ainsMode,
              produce = { core -> decode(source, codec, duration, frameBytes, framed, core) },
              consume = { samples, count ->
                if (count > 0) feed(Mp3PcmChunk(samples.copyOf(count), 16_000, 1))
              }
            )
          } else {
            decode(source, codec, duration, frameBytes, framed, sink)
          }
        }
      )
      // The encoded bytes are synced to disk before the rename, so the final name appears only on
      // a complete file. A failed rename throws, and the finally block discards the part file.
      java.io.RandomAccessFile(part, "rw").use { it.fd.sync() }
      check(part.renameTo(destination)) { "Cannot save encoded audio" }
      return destination
    } finally {
      part.delete()
    }
  }

  suspend fun runWithAins(
    mode: CardAinsMode,
    produce: suspend (suspend (ShortArray) -> Unit) -> Unit,
    consume: suspend (ShortArray, Int) -> Unit
  ) {
    val limit = 768
    // Raw samples kept back in case noise suppression emits nothing at all.
    val passthrough = ArrayList<Short>(limit)
    CardAinsStream(mode).use { ains ->
      produce { samples ->
        if (ains.emittedSamples == 0L) {
          for (sample in samples) {
            if (passthrough.size >= limit) break
            passthrough.add(sample)
          }
        }
        val processed = ains.process(samples)
        if (processed.size > 0) consume(processed, processed.size)
      }
      // A 500-sample recording that suppression swallows entirely still yields those 500 raw
      // samples instead of an empty result.
      if (ains.emittedSamples == 0L && passthrough.isNotEmpty()) {
        val size = passthrough.size
        consume(ShortArray(size) { passthrough[it] }, size)
      }
    }
  }

  fun writeShortSamples(out: java.io.OutputStream, samples: ShortArray, count: Int) {
    // Each sample becomes two bytes, low byte first, so 0x1234 is written as 34 12. A count of
    // zero or less writes nothing.
    if (count <= 0) return
    out.write(java.nio.ByteBuffer.allocate(count * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
      .apply { asShortBuffer().put(samples, 0, count) }.array())
  }

  suspend fun decode(
    source: File,
    codec: AudioCodec,
    duration: Int,
    frameBytes: Int,
    framed: Boolean,
    write: suspend (ShortArray) -> Unit
  ) {
    // Unframed PCM is already decoded, so its samples are passed on as they are.
    if (codec == AudioCodec.PCM && !framed) {
      readPcmSamples(source, write)
      return
    }
    // OPUS selects decoder type 1 and every other codec selects type 2. A zero handle means
    // creation failed, and the handle is destroyed in finally.
    val instance = CardSoftwareCodec.create(
      if (codec == AudioCodec.OPUS) 1 else 2,
      duration
    )
    check(instance != 0L) { "Software decoder initialization failed" }
    try {
      val decoded = ShortArray(960 * 2)
      // Decoded samples are handed on in fixed-size blocks.
      var block = ShortArray(100 * 32)
      var staged = 0
      var frames = 0L
      DataInputStream(source.inputStream().buffered()).use { input ->
        while (true) {
          coroutineContext.ensureActive()
          // Reading the first byte on its own lets a clean end of stream show up as -1. A
          // truncated frame after it makes readFully throw EOFException.
          val first = input.read()
          if (first < 0) break
          val frame = if (framed) {
            val header = ByteArray(8)
            header[0] = first.toByte()
            input.readFully(header, 1, 7)
            // Only the first 4 header bytes carry the length; the other 4 are read and ignored.
            val size = header.copyOfRange(0, 4).be32()
            check(size in 1..4096) { "Invalid unit header" }
            ByteArray(size).also { input.readFully(it) }
          } else {
            ByteArray(frameBytes).also { it[0] = first.toByte(); input.readFully(it, 1, frameBytes - 1) }
          }
          val count = CardSoftwareCodec.decode(instance, frame, decoded)
          // Every frame must decode to between 1 and 1920 samples, and the error message names the
          // frame index.
          check(count in 1..decoded.size) { "Invalid encoded frame at $frames" }
          var offset = 0
          while (offset < count) {
            // A frame can straddle blocks. With 3200-sample blocks and 1920-sample frames, the
            // second frame supplies 1280 samples to complete the first block and leaves 640
            // staged.
            val available = minOf(count - offset, block.size - staged)
            decoded.copyInto(block, staged, offset, offset + available)
            staged += available
            offset += available
            if (staged == block.size) {
              write(block)
              // A new array is allocated after each write, so an array already handed to write is
              // never refilled.
              block = ShortArray(100 * 32)
              staged = 0
            }
          }
          frames++
        }
      }
      check(frames > 0) { "Empty audio" }
      // Zero decoded frames is an error. The trailing partial block is trimmed to its staged
      // length before it is written.
      if (staged > 0) write(block.copyOf(staged))
    } finally {
      CardSoftwareCodec.destroy(instance)
    }
  }

  private suspend fun readPcmSamples(source: File, write: suspend (ShortArray) -> Unit) {
    val bytes = ByteArray(100 * 32 * 2)
    var total = 0L
    source.inputStream().buffered().use { input ->
      while (true) {
        coroutineContext.ensureActive()
        var filled = 0
        while (filled < bytes.size) {
          val read = input.read(bytes, filled, bytes.size - filled)
          if (read < 0) break
          filled += read
        }
        val count = filled / 2
        if (count > 0) {
          val ss = ShortArray(count)
          ByteBuffer.wrap(bytes, 0, count * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(ss)
          write(ss)
          total += count
        }
        if (filled < bytes.size) break
      }
    }
    check(total > 0) { "Empty audio" }
  }

  /**
   * Drops the frame headers and keeps only the payload bytes; unframed input is copied unchanged.
   * An empty result or a failed rename throws.
   */
  suspend fun strip(source: File, target: File, framed: Boolean) {
    if (target.exists()) target.delete()
    val temporary = File(target.path + ".part")
    try {
      temporary.outputStream().buffered().use { output ->
        if (!framed) source.inputStream().buffered().use { it.copyTo(output) }
        else DataInputStream(source.inputStream().buffered()).use { input ->
          while (true) {
            coroutineContext.ensureActive()
            val first = input.read()
            if (first < 0) break
            val header = ByteArray(8).also { it[0] = first.toByte(); input.readFully(it, 1, 7) }
            val size = header.copyOfRange(0, 4).be32()
            check(size in 1..4096) { "Check failed." }
            output.write(ByteArray(size).also { input.readFully(it) })
          }
        }
      }
      check(temporary.length() > 0 && temporary.renameTo(target)) { "Cannot save encoded audio" }
    } finally {
      temporary.delete()
    }
  }
}
