/*
 * Parses a status response whose command id is 141 by copying the four bytes at offsets 3 to 6
 * into rawStatus and logging them in hex. getRawStatus hands out a clone, so callers cannot change
 * the stored bytes.
 */
package com.albeto.sdk.proto;

import java.util.Locale;

public class DeviceStatusRsp extends BleResponse {

    public final byte[] rawStatus;

    public DeviceStatusRsp(byte[] data) throws Exception {
        super(data);

        // 状态数据开始于data[3]，至少需要7字节
        if (data.length < 7) {
            throw new Exception("GetDeviceStatusRsp: data length insufficient, expected at least 7 bytes, got " + data.length);
        }

        // 解析4字节状态数据 (从data[3]到data[6])
        this.rawStatus = new byte[4];
        for (int i = 0; i < 4; i++) {
            this.rawStatus[i] = data[3 + i];
        }

        // Masking with 0xFF makes a byte such as -1 print as FF instead of the sign-extended
        // FFFFFFFF; toString relies on the same mask.
        BleLog.debug(tag, "Device status received: " +
                "rawStatus=[%02X,%02X,%02X,%02X]",
                new Object[]{(this.rawStatus[0] & 0xFF), (this.rawStatus[1] & 0xFF),
                (this.rawStatus[2] & 0xFF), (this.rawStatus[3] & 0xFF)});
    }

    public byte[] getRawStatus() {
        return rawStatus.clone();
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "GetDeviceStatusRsp{" +
                "rawStatus=[%02X,%02X,%02X,%02X]" +
                "}",
                (rawStatus[0] & 0xFF), (rawStatus[1] & 0xFF), (rawStatus[2] & 0xFF), (rawStatus[3] & 0xFF));
    }

    @Override
    public int getCommandId() {
        return 141;
    }
}
