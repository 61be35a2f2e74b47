/*
 * Tracks which Bluetooth headset devices are connected and exposes them as a `StateFlow`.
 * `refresh` binds a HEADSET profile proxy once, registers a receiver that calls `refresh` again on
 * connection-state broadcasts, and copies the proxy's connected devices into the flow. `current`
 * is the suspending entry: it checks permission and adapter state, calls `refresh`, then waits up
 * to 2.5 s for the proxy listener to set `ready`. The listener callbacks, `refresh` and `current`
 * all share `proxy`, `started` and `ready`.
 */
package cn.draridex.jiyi

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

object HeadsetConnections {
    private val mutable = MutableStateFlow<List<BluetoothDevice>>(emptyList())
    /**
     * Set false before a proxy request and true on both connect and disconnect, so `current` stops
     * waiting either way.
     */
    private val ready = MutableStateFlow(false)
    val devices: StateFlow<List<BluetoothDevice>> = mutable.asStateFlow()
    private var proxy: BluetoothHeadset? = null
    /**
     * Blocks a second bind while a request is pending or connected; cleared on disconnect so the
     * next `refresh` rebinds.
     */
    private var started = false
    /**
     * Keeps the connection-state receiver to one registration, even across rebinds.
     */
    private var receiverRegistered = false

    fun refresh(context: Context) {
        // On API 31+ without BLUETOOTH_CONNECT, publishes an empty list instead of touching the
        // adapter.
        if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            mutable.value = emptyList()
            return
        }
        if (!started) {
            val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return
            runCatching {
                ready.value = false
                val appContext = context.applicationContext
                started = adapter.getProfileProxy(appContext, object : BluetoothProfile.ServiceListener {
                    override fun onServiceConnected(profile: Int, service: BluetoothProfile) {
                        started = true
                        proxy = service as? BluetoothHeadset
                        // `started` is now true, so this nested call skips binding and only reads
                        // devices from the new proxy.
                        refresh(appContext)
                        ready.value = true
                    }

                    override fun onServiceDisconnected(profile: Int) {
                        proxy = null
                        mutable.value = emptyList()
                        ready.value = true
                        started = false
                    }
                }, BluetoothProfile.HEADSET)
                // The receiver is registered only when `getProfileProxy` accepted the request.
                if (started && !receiverRegistered) {
                    ContextCompat.registerReceiver(context.applicationContext, object : BroadcastReceiver() {
                        override fun onReceive(context: Context, intent: Intent) = refresh(context)
                    }, IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED)
                    receiverRegistered = true
                }
            }
        }
        // Stays null until the listener connects, so a first call publishes nothing; a failed read
        // publishes an empty list.
        proxy?.let {
            mutable.value = runCatching { it.connectedDevices.toList() }.getOrDefault(emptyList())
        }
    }

    suspend fun current(context: Context): List<BluetoothDevice> {
        // Unlike `refresh`, missing permission throws with a localized message.
        if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) error(context.getString(R.string.headset_permission))
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return emptyList()
        if (!adapter.isEnabled) {
            mutable.value = emptyList()
            return emptyList()
        }

        refresh(context)
        // Give the headset profile proxy a short time to connect.
        if (!ready.value && withTimeoutOrNull(2_500) { ready.first { it } } != true) error(context.getString(R.string.headset_route_failed))
        // `ready` is also true after a disconnect, when `proxy` is null.
        val headset = proxy ?: error(context.getString(R.string.headset_route_failed))
        return headset.connectedDevices.toList()
            .also { mutable.value = it }
    }
}
