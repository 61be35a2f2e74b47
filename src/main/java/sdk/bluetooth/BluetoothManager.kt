package sdk.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.albeto.sdk.internalimpl.EtaConfiguratorNode
import com.albeto.sdk.proto.p7
import com.albeto.sdk.proto.t3
import com.albeto.sdk.proto.z2
import com.tinnotech.penblesdk.entity.BleDevice

import sdk.permission.PermissionManager

/**
 * Bluetooth Manager
 * Responsible for encapsulating the BLE agent interactions for BLE communication
 */
class BluetoothManager(context: Context, private val tntAgent: p7) {

    /**
     * Null on hardware without Bluetooth. startScan then throws, and isBluetoothAvailable reports
     * false.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    private val mainHandler = Handler(Looper.getMainLooper())
    private val stopScanRunnable = Runnable { stopScan() }
    private val permissionManager = PermissionManager(context)

    // Connection status
    private var isConnected = false
    private var connectedDevice: BleDevice? = null

    private var isScanning = false

    private var recordingSessionId: Long = -1
    /**
     * Non-null only while a live sync is active. It is cleared on start failure and on stop.
     */
    var currentSyncSessionId: Long? = null
        private set
    
    // File synchronization
    private var isSyncing = false
    private var currentOffset = 0L
    private var lastProgressTime: Long = 0
    private var lastProgressBytes: Long = 0
    private val progressIntervalMs = 2000L

    // @Volatile: Double-checked locking
    companion object {
        @Volatile private var instance: BluetoothManager? = null
        fun getInstance(context: Context): BluetoothManager? {
            // Returns null whenever p7.f() is null, even if an instance already exists. Later
            // calls reuse the first instance and ignore their context.
            val agentBle = p7.f() ?: return null
            return instance ?: synchronized(this) {
                // applicationContext is kept so the singleton does not hold on to an Activity or
                // Service context.
                instance ?: BluetoothManager(context.applicationContext, agentBle).also { instance = it }
            }
        }
    }

    // Callbacks
    var onScanResult: ((BluetoothDevice) -> Unit)? = null
    var onConnectionStateChange: ((Boolean, String?) -> Unit)? = null
    var onRecordingStateChange: ((Boolean, Long) -> Unit)? = null
    var onBatteryUpdate: ((Int) -> Unit)? = null

    // SDK objects
    private var bleAgent: t3? = null

    // Sync parameters
    private val fetchLimit = 20
    private val storeLimit = 80

    init {
        bluetoothAdapter?.bluetoothLeScanner // Initialize scanner
        // Failures are only logged, so bleAgent may stay null. Later agent calls are then skipped
        // by the safe calls.
        setupBleAgentListener()
    }

    /**
     * Checks if Bluetooth is available and enabled
     * @return true if Bluetooth is available and enabled
     */
    val isBluetoothAvailable: Boolean
        get() = bluetoothAdapter != null && bluetoothAdapter.isEnabled

    /**
     * Checks if a device is currently connected
     * @return true if a device is connected
     */
    val isDeviceConnected: Boolean
        get() = isConnected

    /**
     * Checks if a file synchronization is running
     * @return true if a sync is in progress
     */
    val isSyncInProgress: Boolean
        get() = isSyncing

    /**
     * Start BLE scanning
     */
    fun startScan(duration: Long = 10000) {
        if (!permissionManager.hasAllPermissions()) {
            throw SecurityException("Missing necessary Bluetooth permissions")
        }
        if (bluetoothAdapter == null) {
            throw IllegalStateException("Device does not support Bluetooth")
        }
        if (!bluetoothAdapter.isEnabled) {
            throw IllegalStateException("Bluetooth is not enabled")
        }
        // A repeated start while scanning returns without arming another auto-stop timer.
        if (isScanning) return

        try {
            bleAgent?.c(true)
            isScanning = true
            // The scan ends by itself after duration ms (default 10 s). stopScan does nothing if
            // it was already stopped.
            mainHandler.removeCallbacks(stopScanRunnable)
            mainHandler.postDelayed(stopScanRunnable, duration)
            Log.i("BluetoothManager", "Started BLE scan")
        } catch (e: Exception) {
            throw IllegalStateException("Bluetooth scan failed", e)
        }
    }

    /**
     * Stop BLE scanning
     */
    fun stopScan() {
        if (isScanning) {
            try {
                bleAgent?.c(false)
            } catch (e: Exception) {
                Log.e("BluetoothManager", "Error stopping scan", e)
            } finally {
                // Cleared in finally so a failed stop request never blocks the next startScan.
                isScanning = false
                Log.i("BluetoothManager", "Stopped BLE scan")
            }
        }
    }

    /**
     * Set up the BLE agent listener
     */
    fun setupBleAgentListener() {
        try {
            // Create the BLE agent from the SDK agent
            bleAgent = tntAgent.d()
            if (bleAgent != null) {
                val listener = BleAgentListener(this)
                // Use p7 listener registration
                p7.f().a(listener)
            }
            Log.i("BluetoothManager", "BLE Agent initialized successfully")
        } catch (e: Exception) {
            Log.e("BluetoothManager", "Failed to initialize BLE Agent", e)
        }
    }

    /**
     * Resolves the Android BluetoothDevice for the given BleDevice by its MAC address
     */
    private fun convertToBluetoothDevice(device: BleDevice): BluetoothDevice {
        // getRemoteDevice throws IllegalArgumentException for a malformed MAC address.
        return bluetoothAdapter?.getRemoteDevice(device.macAddress)
            ?: throw IllegalStateException("Cannot convert BleDevice to BluetoothDevice")
    }

    /**
     * Returns true when enough time has passed and new bytes arrived since the last progress log
     */
    private fun shouldLogProgress(bytes: Long): Boolean {
        val now = System.currentTimeMillis()
        val elapsed = now - lastProgressTime
        val newBytes = bytes - lastProgressBytes
        // Logs at most once per 2000 ms and only when bytes grew. After logging 1000 bytes at
        // t=5000, a call at 6500 with 3000 bytes returns false, and one at 7000 returns true.
        if (elapsed >= progressIntervalMs && newBytes > 0L) {
            lastProgressTime = now
            lastProgressBytes = bytes
            return true
        }
        return false
    }

    // --- Connection and File Management ---

    /**
     * Connect to a BLE device
     * @param serialNumber The serial number of the device
     * @param token Authentication token
     * @param callback Callback with connection result
     */
    fun connectDevice(serialNumber: String, token: String, callback: (Boolean, String?) -> Unit) {
        // A second connect is rejected instead of replacing the current link.
        if (isConnected) {
            callback(false, "Already connected to a device")
            return
        }

        Log.i("BluetoothManager", "Connecting to device: $serialNumber")
        
        // Stop scanning before connecting
        if (isScanning) {
            stopScan()
        }

        try {
            // Create a minimal BleDevice identified by the serial number
            val bleDevice = BleDevice(
                "Unknown",
                "",
                0,
                0,
                0L,
                "",
                0,
                serialNumber,
                0,
                0
            )
            
            // With no agent the call is skipped, and only the timeout below reports back.
            bleAgent?.a(
                bleDevice,
                token,
                null,
                null,
                10_000L,
                30_000L,
                false
            )
            
            // Report a timeout if the device is still not connected
            mainHandler.postDelayed({
                // This method never reports success. It reports failure only if the link is still
                // down after 10 s.
                if (!isConnected) {
                    callback(false, "Connection timeout")
                }
            }, 10000) // 10 second timeout
        } catch (e: Exception) {
            Log.e("BluetoothManager", "Error connecting to device", e)
            callback(false, e.message ?: "Unknown connection error")
        }
    }

    /**
     * Disconnect from the currently connected device
     */
    fun disconnectDevice() {
        if (isConnected) {
            Log.i("BluetoothManager", "Disconnecting device")
            try {
                // Stop any ongoing sync before disconnecting
                stopRealTimeFileSync()
                bleAgent?.q()
                // Left true if q() throws, so a later disconnect retries.
                isConnected = false
            } catch (e: Exception) {
                Log.e("BluetoothManager", "Error disconnecting device", e)
            }
        }
    }

    /**
     * Get the current device state
     * @param callback Callback to receive the device state
     */
    fun getDeviceState(callback: (z2?) -> Unit) {
        if (!isConnected) {
            callback(null)
            return
        }
        
        bleAgent?.f(DeviceStateSuccess(callback), DeviceStateFailure(callback))
    }

    /**
     * Reconnect to a device
     * @param serialNumber The serial number of the device
     * @param callback Callback with reconnection result
     */
    fun reconnectDevice(serialNumber: String, callback: (Boolean) -> Unit) {
        Log.i("BluetoothManager", "Attempting to reconnect device: $serialNumber")
        // Reports success without contacting the device.
        if (isConnected) {
            Log.i("BluetoothManager", "Device already connected")
            callback(true)
            return
        }
        
        // Reconnect using the serial number as the token
        connectDevice(serialNumber, serialNumber, EtaConfiguratorNode(callback))
    }

    /**
     * Start real-time synchronization for a recording session
     * @param sessionId Recording session ID
     * @param onData Callback for received audio data
     * @param onComplete Callback when file transfer is complete
     * @param onError Callback for error handling
     */
    fun startRealTimeFileSync(
        sessionId: Long,
        onData: (ByteArray, Long) -> Unit,
        onComplete: () -> Unit,
        onError: (String) -> Unit
    ) {
        if (!isConnected) {
            onError("Device not connected")
            return
        }
        
        if (isSyncing) {
            onError("Already syncing another session")
            return
        }

        // recordingSessionId starts at -1, so this branch runs until it equals the requested id.
        // The sync is not started in this call.
        if (recordingSessionId != sessionId) {
            Log.i("BluetoothManager", "Current recording session ID mismatch, trying to set recording info: currentSessionId=$recordingSessionId, requestSessionId=$sessionId")
            // onError fires here only when bleAgent is null.
            bleAgent?.f(
                RecordingInfoSuccess(),
                RecordingInfoFailure(sessionId, this, onData, onComplete, onError)
            ) ?: onError("BLE agent not available")
            return
        }

        Log.i("BluetoothManager", "Starting real-time file sync for session: $sessionId, from offset: $currentOffset")
        
        currentSyncSessionId = sessionId
        // The flags are set before the agent call so overlapping starts get "Already syncing". The
        // catch below resets them.
        isSyncing = true

        // Resumes from currentOffset rather than from zero.
        val startOffset = currentOffset
        Log.i("BluetoothManager", "Starting file sync from offset: $startOffset")

        // Callback for responding BLE data to UI
        val onFileDataCallback = VoiceDataCallback(this, onData)

        try {
            // Passes 0 as the end offset, unlike the historical sync, which passes the caller's
            // bound.
            bleAgent?.a(
                sessionId,
                startOffset,
                0L,         // endOffset
                FileSyncStart(),
                FileSyncEnd(),
                FileSyncError(this, onComplete),
                onFileDataCallback
            )
        } catch (e: Exception) {
            Log.e("BluetoothManager", "Error starting file sync", e)
            isSyncing = false
            currentSyncSessionId = null
            onError("File sync error: ${e.message}")
        }
    }

    /**
     * Stops the ongoing real-time file synchronization
     */
    fun stopRealTimeFileSync() {
        if (isSyncing) {
            Log.i("BluetoothManager", "Stopping real-time file sync")
            try {
                bleAgent?.k(
                    StopSyncSuccess(), StopSyncFailure()
                )
            } catch (e: Exception) {
                Log.e("BluetoothManager", "Error stopping file sync", e)
            } finally {
                // The state is reset even if the stop request throws. Progress counters are zeroed
                // so the next sync's first progress log is not held back.
                isSyncing = false
                currentSyncSessionId = null
                lastProgressTime = 0
                lastProgressBytes = 0
            }
        }
    }

    /**
     * Sync historical data for a specific session
     * @param sessionId Recording session ID
     * @param startOffset Start offset for sync
     * @param endOffset End offset for sync  
     * @param onData Callback for received audio data
     * @param onComplete Callback when sync is complete
     * @param onError Callback for error handling
     */
    fun syncHistoricalData(
        sessionId: Long,
        startOffset: Long = 0L,
        endOffset: Long,
        onData: (ByteArray, Long) -> Unit,
        onComplete: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Historical sync neither checks nor sets isSyncing or currentSyncSessionId, so it can be
        // requested during a live sync.
        if (!isConnected) {
            onError("Device not connected")
            return
        }

        Log.i("BluetoothManager", "Syncing historical data for session: $sessionId, range: $startOffset-$endOffset")

        val onFileDataCallback = HistoricalVoiceDataCallback(onData)

        try {
            bleAgent?.a(
                sessionId,
                startOffset,
                endOffset,
                HistoricalStart(),
                HistoricalEnd(),
                HistoricalComplete(onComplete),
                onFileDataCallback
            )
        } catch (e: Exception) {
            Log.e("BluetoothManager", "Error syncing historical data", e)
            onError("Historical sync error: ${e.message}")
        }
    }

}
