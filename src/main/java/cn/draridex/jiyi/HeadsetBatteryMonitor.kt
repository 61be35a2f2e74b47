package cn.draridex.jiyi

import android.bluetooth.BluetoothAssignedNumbers
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Listens for the battery reports hands-free headsets send as vendor-specific AT commands (Apple's
 * +IPHONEACCEV and Plantronics' +XEVENT) and keeps the last level of each headset, keyed by
 * headsetBatteryKey. The receiver is registered once, on the application context.
 */
object HeadsetBatteryMonitor {
    private val mutable = MutableStateFlow<Map<String, Int>>(emptyMap())
    val levels: StateFlow<Map<String, Int>> = mutable.asStateFlow()
    private var registered = false

    fun start(context: Context) {
        if (registered) return
        val filter = IntentFilter(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT).apply {
            addCategory("${BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY}.${BluetoothAssignedNumbers.APPLE}")
            addCategory("${BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY}.${BluetoothAssignedNumbers.PLANTRONICS}")
        }
        ContextCompat.registerReceiver(context.applicationContext, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val level = vendorHeadsetBattery(
                    intent.getStringExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD),
                    @Suppress("DEPRECATION") (intent.getSerializableExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS) as? Array<Any?>),
                ) ?: return
                @Suppress("DEPRECATION") val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                // Reading the name needs BLUETOOTH_CONNECT; without it the report is dropped.
                val key = runCatching { headsetBatteryKey(device.address.orEmpty(), device.name.orEmpty()) }.getOrNull() ?: return
                mutable.value = mutable.value + (key to level)
            }
        }, filter, ContextCompat.RECEIVER_EXPORTED)
        registered = true
    }
}

/**
 * Accepts only well-formed Bluetooth addresses, rejecting the placeholder addresses
 * 00:00:00:00:00:00 and 02:00:00:00:00:00 so they are never used as stable identities.
 */
fun isUsableBluetoothAddress(address:String):Boolean=address.let { candidate ->
  candidate.matches(Regex("[0-9a-fA-F]{2}(:[0-9a-fA-F]{2}){5}"))&&candidate!="00:00:00:00:00:00"&&candidate!="02:00:00:00:00:00"
}
/**
 * Uppercasing maps case variants of one address to the same key; unusable addresses fall back to
 * the name.
 */
fun headsetBatteryKey(address:String,name:String):String=if(isUsableBluetoothAddress(address))address.uppercase() else "name:$name"

/**
 * Parses IPHONEACCEV and XEVENT battery reports. IPHONEACCEV reports ten charge levels (0–9),
 * which are normalised to the same 100-point scale as XEVENT levels. Other commands yield null.
 */
fun vendorHeadsetBattery(command:String?,args:Array<Any?>?):Int?=args?.let { reported ->
  when(command){
    "+IPHONEACCEV"->(reported.firstOrNull() as? Int)?.takeIf{it in 1..32 && reported.size==it*2+1}?.let { declaredCount ->
      // Only the first battery entry (key 1) is considered, even if its value is out of range.
      (0 until declaredCount).firstOrNull { reported[it*2+1]==1 }?.let {
        (reported[it*2+2] as? Int)?.takeIf{level->level in 0..9}?.let{level->(level+1)*10}
      }
    }
    "+XEVENT"->{
      if(reported.firstOrNull()=="BATTERY"){
        val level=reported.getOrNull(1) as? Int;val scale=reported.getOrNull(2) as? Int
        // scale>1 avoids dividing by zero. The top level maps to 100: scale 5, level 4 gives 100,
        // and level 2 gives 50.
        level?.takeIf{scale!=null && scale>1 && it in 0 until scale}?.times(100)?.div(scale!!-1)
      }else null
    }
    else->null
  }
}
