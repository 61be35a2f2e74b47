/*
 * Mutable snapshot of device state: firmware, battery, storage, recording state and Wi-Fi
 * capability. Both Wi-Fi fields start at -1 (unknown) until they are filled in. The helper
 * predicates compare recState and wifiCapability against the constants declared in this class.
 */
package com.evmevel.sdk;

/** 设备信息 */
public class EvmeVelDeviceInfo {
    public String version;            // 固件版本
    public String model;
    public int batteryPercent;
    public boolean charging;
    public int totalMb;
    public int freeMb;
    public int recState;              // 0=IDLE 1=RECORDING 2=PAUSED
    public int recFormat;
    public int noiseLevel;
    public int segmentMinutes;
    public boolean usbConnected;
    public boolean usbCopy;

    /** WiFi 能力，取值见 WIFI_UNKNOWN / WIFI_ABSENT / WIFI_PRESENT。 */
    public int wifiCapability = WIFI_UNKNOWN;

    /** WiFi 模块型号：0=无，1=TL9118A，2=ESP32C3；-1=未知。 */
    public int wifiModule = WIFI_UNKNOWN;

    // --- wifiCapability ---
    /** 未知。 */
    public static final int WIFI_UNKNOWN = -1;
    /** 不带 WiFi。 */
    public static final int WIFI_ABSENT = 0;
    /** 带 WiFi。 */
    public static final int WIFI_PRESENT = 1;
    /** 无 WiFi 模块。 */
    public static final int WIFI_MODULE_NONE = 0;
    /** TL9118A WiFi 模块。 */
    public static final int WIFI_MODULE_TL9118A = 1;
    /** ESP32C3 WiFi 模块。 */
    public static final int WIFI_MODULE_ESP32C3 = 2;

    /**
     * A paused device (recState 2) is not counted as recording.
     */
    public boolean isRecording() { return recState == REC_RECORDING; }
    public boolean hasWifi() { return wifiCapability == WIFI_PRESENT; }
    public boolean isWifiCapabilityKnown() { return wifiCapability != WIFI_UNKNOWN; }

    public static final int REC_IDLE = 0;
    public static final int REC_RECORDING = 1;
    public static final int REC_PAUSED = 2;

    @Override
    public String toString() {
        // Wi-Fi prints "?" while its capability is unknown, and the module number appears only
        // once it is 0 or more.
        return "EvmeVelDeviceInfo{v" + version + " " + model + " 电" + batteryPercent + "%"
                + (charging ? "充" : "") + " " + freeMb + "/" + totalMb + "MB rec=" + recState
                + " fmt=" + recFormat + " wifi=" + (wifiCapability == WIFI_UNKNOWN ? "?" : (wifiCapability == WIFI_PRESENT ? "有" : "无"))
                + (wifiModule >= 0 ? "(模组" + wifiModule + ")" : "") + (usbConnected ? " usb" : "") + "}";
    }
}
