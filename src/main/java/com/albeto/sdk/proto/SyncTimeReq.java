/*
 * Builds the time-sync request: the packet head from packHead, then the timestamp and zone offset,
 * each encoded through TntBleCommUtils, with protocol type cmd1 and request type cmd22.
 */
package com.albeto.sdk.proto;

import com.tinnotech.penblesdk.utils.TntBleCommUtils;

public class SyncTimeReq extends BleRequest {

    public final long timestamp;
    public final int zoneOffset;

    public SyncTimeReq(long timestamp, int zoneOffset) {
        this.timestamp = timestamp;
        this.zoneOffset = zoneOffset;
    }

    @Override
    public byte[] enPkg() {
        byte[] pkgHead = packHead();
        byte[] pkgBody;

        // A negative timestamp or an empty head yields the head alone, with no time fields
        // appended.
        if (timestamp < 0) {
            return pkgHead;
        }

        if (pkgHead.length <= 0) {
            return pkgHead;
        }

        byte[] time = TntBleCommUtils.a().a(timestamp);
        byte[] timeZone = TntBleCommUtils.a().c(zoneOffset);

        pkgBody = byteMergeAll(pkgHead, time, timeZone);
        return pkgBody;
    }

    @Override
    public int getBleProtocolType() {
        return ProtoConfig.CmdCodes.cmd1;
    }

    @Override
    public int getBleRequestType() {
        return ProtoConfig.CmdCodes.cmd22;
    }
}
