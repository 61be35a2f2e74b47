package cn.draridex.jiyi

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
