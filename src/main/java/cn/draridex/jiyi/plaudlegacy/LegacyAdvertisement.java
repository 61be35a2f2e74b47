/*
 * Turns a raw advertisement payload into read-only device fields; parse filters by length and
 * project number, and supported() narrows further by port version and firmware.
 */
package cn.draridex.jiyi.plaudlegacy;

import java.util.Arrays;
import java.util.Locale;

public final class LegacyAdvertisement {
  public final String serial, firmware;
  public final int project, portVersion, bindState;
  /**
   * Firmware is byte 4 read as a character, followed by the decimal number read from bytes 5 to 7.
   */
  private LegacyAdvertisement(byte[] data) { project=(int)LegacyPackets.unsigned(data,1,2); serial=LegacyPackets.hex(Arrays.copyOfRange(data,9,17)).toUpperCase(Locale.ROOT); portVersion=LegacyPackets.u8(data,18); bindState=LegacyPackets.u8(data,26); firmware=""+(char)data[4]+LegacyPackets.unsigned(data,5,3); }
  public static LegacyAdvertisement parse(byte[] data){ return data==null||data.length<27||LegacyPackets.unsigned(data,1,2)!=888?null:new LegacyAdvertisement(data); }
  public boolean supported(){ return project==888 && portVersion==10 && firmware.equals("V95"); }
}
