/*
 * Builds a websocket request that names only a type by appending the encoded constant 1 and the
 * type's ordinal to the head. It shares request type cmd16 with WsDataReq, which uses the constant
 * 2 instead.
 */
package com.albeto.sdk.proto;

import com.tinnotech.penblesdk.utils.TntBleCommUtils;

public class WsTypeReq extends BleRequest {

    public final WsType type;

    public WsTypeReq(WsType type) {
        this.type = type;
    }

    @Override
    public byte[] enPkg() {
        byte[] pkgHead = packHead();
        byte[] pkgBody;

        if (pkgHead.length <= 0) {
            return pkgHead;
        }

        byte[] part01 = TntBleCommUtils.a().c(1);
        byte[] part02 = TntBleCommUtils.a().c(type.ordinal());

        // This check comes after the empty-head return, so an empty head is returned even for
        // unknown.
        if (type == WsType.unknown) {
            throw new IllegalArgumentException("websocket type must be url/serToken/devToken");
        }
        pkgBody = byteMergeAll(pkgHead, part01, part02);
        return pkgBody;
    }

    @Override
    public int getBleProtocolType() {
        return ProtoConfig.CmdCodes.cmd1;
    }

    @Override
    public int getBleRequestType() {
        return ProtoConfig.CmdCodes.cmd16;
    }

    public enum WsType {
        unknown, url, serToken, devToken;

        public static WsType[] all() {
            return new WsType[]{unknown, url, serToken, devToken};
        }
    }
}
