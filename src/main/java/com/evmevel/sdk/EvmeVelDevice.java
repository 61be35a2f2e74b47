/*
 * Scan result that wraps the platform BluetoothDevice together with its RSSI, its advertised name,
 * which may be null, and a manufacturer id.
 */
package com.evmevel.sdk;

import android.bluetooth.BluetoothDevice;

import java.util.Locale;

/** 扫描结果 */
public class EvmeVelDevice {
    public final BluetoothDevice device;
    public final int rssi;                // dBm，越大越近
    public final String name;             // 可能为 null
    /** 扫描广播里的厂商 ID；没有时 = -1。 */
    public final int manufacturerId;

    public EvmeVelDevice(BluetoothDevice device, int rssi, String name, int manufacturerId) {
        this.device = device;
        this.rssi = rssi;
        this.name = name;
        this.manufacturerId = manufacturerId;
    }

    /**
     * Records no manufacturer id by storing -1.
     */
    public EvmeVelDevice(BluetoothDevice device, int rssi, String name) {
        this(device, rssi, name, -1);
    }

    public String address() { return device.getAddress(); }

    @Override
    public String toString() {
        return "EvmeVelDevice{" + name + " " + device.getAddress() + " rssi=" + rssi
                + (manufacturerId >= 0 ? " mfr=0x" + String.format(Locale.US, "%04X", manufacturerId) : "") + "}";
    }
}
