/*
 * Wraps a response with command id 0x0A whose status is read from the packet at offset 3 through
 * TntBleCommUtils; toString prefixes it with the tag field.
 */
package com.albeto.sdk.proto;

import com.tinnotech.penblesdk.utils.TntBleCommUtils;

public class StatusRsp extends BleResponse {

    public final int status;

    public StatusRsp(byte[] data) throws Exception {
        super(data);
        status = TntBleCommUtils.a().a(data, 3);
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return String.format(tag + "{status=%d}", status);
    }
    @Override
    public int getCommandId() {
        return 0x0A;
    }
}
