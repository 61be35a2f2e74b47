/*
 * Opens an audio route that records from a connected Bluetooth headset microphone and later puts
 * the audio system back the way it was. The companion's prepare picks a headset and switches the
 * audio manager to communication mode. It first asks for the headset as the communication device
 * (Android 12 and later), and if that fails it falls back to Bluetooth SCO, trying several
 * recording sources. A short warm-up AudioRecord keeps the route alive until awaitInput sees the
 * live recording routed to the chosen headset. The caller must call recordingStarted once its own
 * recording runs, and close when done, which restores mode, device and SCO state.
 */
package cn.draridex.jiyi

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal class HeadsetRecordingRoute private constructor(
    private val audio: AudioManager,
    private val previousMode: Int,
    private val previousDevice: AudioDeviceInfo?
) {
    /**
     * Set only by awaitInput, once the warm-up recording is routed to a matching headset input.
     */
    var input: AudioDeviceInfo? = null
        private set
    /**
     * Set before SCO is started, so close stops SCO even if a later step fails.
     */
    private var legacySco = false
    private var warmup: AudioRecord? = null
    /**
     * Holds the source last passed to startWarmup; the failure report prints it.
     */
    var audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION
        private set
    /**
     * Diagnostic notes written by awaitInput and failed SCO warm-ups, joined into the failure
     * message.
     */
    private val preparationTrace = mutableListOf<String>()

    /**
     * Any earlier warm-up is released first, so at most one warm-up AudioRecord exists at a time.
     */
    private fun startWarmup(context: Context, source: Int = MediaRecorder.AudioSource.VOICE_COMMUNICATION) {
        recordingStarted()
        audioSource = source
        check(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        ) {
            context.getString(R.string.error_recording)
        }
        val minimumBuffer = AudioRecord.getMinBufferSize(
            16_000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        check(minimumBuffer > 0) { "Invalid communication recording buffer: $minimumBuffer" }
        // The buffer is at least 3200 bytes, which at 16 kHz mono 16-bit (32000 bytes per second)
        // is 100 ms of audio.
        val record = AudioRecord(
            audioSource,
            16_000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minimumBuffer, 3200)
        )
        // Stored before the state checks, so a record that fails to initialize or start is still
        // released by recordingStarted or close.
        warmup = record
        check(record.state == AudioRecord.STATE_INITIALIZED) { "Communication warmup not initialized" }
        record.startRecording()
        check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "Communication warmup did not start" }
    }

    /**
     * Releases the warm-up record and can be called again safely: the field is cleared before
     * stopping, so later calls return at once. A failing stop is ignored and release still runs.
     */
    fun recordingStarted() {
        val publicationReference = warmup ?: return
        warmup = null
        runCatching { publicationReference.stop() }
        publicationReference.release()
    }

    /**
     * Each restore step sits in runCatching, and the mode is restored in its own block, so it runs
     * even if the SCO or device restore throws.
     */
    fun close() {
        recordingStarted()
        runCatching {
            if (legacySco) {
                audio.stopBluetoothSco()
                @Suppress("DEPRECATION") audio.isBluetoothScoOn = false
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The only constructor call comes after prepareRoute checks for MODE_NORMAL, so in
                // that path the communication device is cleared.
                if (previousMode != AudioManager.MODE_NORMAL) {
                    if (previousDevice != null) {
                        audio.setCommunicationDevice(previousDevice)
                    } else {
                        audio.clearCommunicationDevice()
                    }
                } else {
                    audio.clearCommunicationDevice()
                }
            }
        }
        runCatching { audio.mode = previousMode }
    }

    companion object {
        /**
         * Returns null when no headset should be used. Any other failure is wrapped in
         * HeadsetConnectionException with the last stage reported by prepareRoute, and
         * cancellation passes through unchanged.
         */
        suspend fun prepare(context: Context): HeadsetRecordingRoute? {
            var stage = "selection"
            try {
                return prepareRoute(context) { stage = it }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                throw HeadsetConnectionException(
                    headsetFailureMessage(context, stage, error),
                    error
                )
            }
        }

        private suspend fun prepareRoute(
            context: Context,
            stage: (String) -> Unit
        ): HeadsetRecordingRoute? {
            // Kept locally so the inner catch can name the stage even though the outer stage
            // lambda only reports it.
            var currentStage = "selection"
            fun trace(name: String) {
                currentStage = name
                stage(name)
            }
            if (HeadsetPreferences.consumePhone(context)) return null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                check(
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
                        PackageManager.PERMISSION_GRANTED
                ) { context.getString(R.string.headset_permission) }
            }
            // Up to this point nothing in the audio system has changed, so early returns and
            // checks need no cleanup.
            val audio = context.getSystemService(AudioManager::class.java)
            trace("audio_device_connection_check")
            val profileDevices = connectedRecordingHeadsets(context)
            val profileMetadata = if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && profileDevices.isNotEmpty()
            ) {
                // Reuse the cached connection list when a headset profile is already connected.
                HeadsetConnections.devices.value
            } else {
                HeadsetConnections.current(context)
            }
            // Only bonded devices are matched against the selection, for the legacy path and for
            // awaitInput's single-device fallback.
            var bonded = profileMetadata.filter {
                it.bondState == BluetoothDevice.BOND_BONDED
            }
            val selection = automaticHeadset(context, profileDevices, bonded) ?: return null
            var legacyDevice = bonded.firstOrNull { selection.matches(it) }
            val profileDevice = profileDevices.firstOrNull { selection.matches(it) }
            check(legacyDevice != null || profileDevice != null) {
                context.getString(R.string.headset_unavailable)
            }

            // Refuses to take over when the audio manager is already in another mode, such as a
            // call.
            check(audio.mode == AudioManager.MODE_NORMAL) {
                context.getString(R.string.headset_busy)
            }
            // Takes the mode and current communication device before anything changes, so close
            // can restore them.
            val route = HeadsetRecordingRoute(
                audio,
                audio.mode,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audio.communicationDevice
                } else {
                    null
                }
            )
            try {
                trace("set_communication_mode")
                // Communication mode is set before the warm-up, so the recording opens on the
                // voice path.
                audio.mode = AudioManager.MODE_IN_COMMUNICATION
                trace("start_communication_warmup")
                route.startWarmup(context)
                val routedProfileDevice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audio.availableCommunicationDevices.firstOrNull {
                        isHeadsetAudioType(it.type) && selection.matches(it)
                    }
                } else {
                    null
                }
                // An exception from setCommunicationDevice counts as false, which sends control to
                // the SCO fallback.
                val profileRouteRequested =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        routedProfileDevice != null &&
                        runCatching { audio.setCommunicationDevice(routedProfileDevice) }.getOrDefault(false)
                // This wait uses 150 attempts of 200 ms, about 30 seconds, against the default 30
                // attempts, about 6 seconds.
                if (
                    profileRouteRequested &&
                    routedProfileDevice != null &&
                    awaitInput(route, audio, selection, ::trace, legacyDevice, bonded, "await_communication_microphone", 150)
                ) {
                    return route
                }
                // When no bonded device matched earlier, the connection list is read again, since
                // the profile attempt may have changed it.
                if (legacyDevice == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    trace("legacy_HFP_connection_check")
                    val currentBonded = HeadsetConnections.current(context).filter {
                        it.bondState == BluetoothDevice.BOND_BONDED
                    }
                    bonded = currentBonded
                    legacyDevice = currentBonded.firstOrNull { selection.matches(it) }
                }
                if (canUseLegacyHeadsetRoute(legacyDevice != null, bonded.size)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Drop the communication device before falling back to SCO.
                        audio.clearCommunicationDevice()
                    }
                    route.legacySco = true
                    // Each source gets a fresh SCO cycle: release the warm-up, stop SCO, wait 250
                    // ms, start SCO, then record again. A source whose warm-up throws is noted in
                    // the trace and skipped.
                    for (source in listOf(
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        MediaRecorder.AudioSource.VOICE_RECOGNITION,
                        MediaRecorder.AudioSource.MIC
                    )) {
                        trace("start_legacy_SCO_source_$source")
                        route.recordingStarted()
                        @Suppress("DEPRECATION")
                        run {
                            audio.stopBluetoothSco()
                            audio.isBluetoothScoOn = false
                        }
                        delay(250)
                        @Suppress("DEPRECATION")
                        run {
                            audio.startBluetoothSco()
                            audio.isBluetoothScoOn = true
                        }
                        try {
                            route.startWarmup(context, source)
                        } catch (error: Exception) {
                            route.preparationTrace += "source=$source warmup=${error.javaClass.simpleName}: ${error.message}"
                            continue
                        }
                        if (
                            awaitInput(route, audio, selection, ::trace, legacyDevice, bonded, "await_SCO_microphone_source_$source")
                        ) {
                            return route
                        }
                    }
                    // Also reached when every source failed; the catch below adds the trace and
                    // closes the route.
                    error(context.getString(R.string.headset_route_failed))
                } else {
                    error(context.getString(R.string.headset_route_failed))
                }
            } catch (failure: Throwable) {
                // java.util.concurrent.CancellationException extends IllegalStateException, so the
                // cast holds and cancellation is rethrown after cleanup.
                val cause = if (failure is CancellationException) {
                    failure as IllegalStateException
                } else {
                    HeadsetConnectionException(
                        buildString {
                            append(headsetFailureMessage(context, currentStage, failure))
                            append("\npreparation=")
                            append(route.preparationTrace.joinToString(" | "))
                            append("\nwarmup source=")
                            append(route.audioSource)
                            append("; state=")
                            append(route.warmup?.state)
                            append("; recording=")
                            append(route.warmup?.recordingState)
                            append("; routed=")
                            append(route.warmup?.routedDevice?.type)
                        },
                        failure
                    )
                }
                route.close()
                throw cause
            }
        }

        /**
         * Polls every 200 ms for up to attempts rounds and returns true only when the warm-up's
         * routed device is a headset input with the same id as the chosen input.
         */
        private suspend fun awaitInput(
            route: HeadsetRecordingRoute,
            audio: AudioManager,
            selection: HeadsetSelection,
            trace: (String) -> Unit,
            legacyDevice: BluetoothDevice?,
            bonded: List<BluetoothDevice>,
            name: String,
            attempts: Int = 30
        ): Boolean {
            trace(name)
            repeat(attempts) { attempt ->
                val activeDevice = route.warmup?.routedDevice
                // The warm-up's routed device is checked first, then every input device. A device
                // matches by selection, or, when a legacy device exists and exactly one device is
                // bonded, a headset-type input without a usable address is accepted.
                val input = (listOfNotNull(activeDevice) + audio.getDevices(AudioManager.GET_DEVICES_INPUTS)).firstOrNull {
                    isHeadsetAudioType(it.type) && (
                        selection.matches(it) ||
                            (legacyDevice != null && bonded.size == 1 && !isUsableBluetoothAddress(it.address))
                        )
                }
                // Writes a trace entry every tenth attempt, at 0, 2000 and 4000 ms with the
                // default count.
                if (attempt % 10 == 0) {
                    route.preparationTrace += "$name t=${attempt * 200}ms mode=${audio.mode} SCO_requested=${audio.isBluetoothScoOn} active=${activeDevice?.type}/${activeDevice?.productName}"
                }
                if (input != null) {
                    // Asks the warm-up to move to the found input; a later round checks whether
                    // routing has followed.
                    route.warmup?.setPreferredDevice(input)
                    // The input only counts once the live recording is routed to it.
                    if (activeDevice != null && isHeadsetAudioType(activeDevice.type) && activeDevice.id == input.id) {
                        route.input = input
                        return true
                    }
                }
                delay(200)
            }
            return false
        }
    }
}
