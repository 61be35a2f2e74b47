/*
 * Builds a websocket setting request carrying one string, the url or a token, after the head, the
 * encoded constant 2 and the encoded type ordinal.
 */
package com.albeto.sdk.proto;

import com.tinnotech.penblesdk.utils.TntBleCommUtils;

import java.util.Arrays;

public class WsDataReq extends BleRequest {

    public final WsTypeReq.WsType type;
    public final String value;

    public WsDataReq(WsTypeReq.WsType type, String str) {
        this.type = type;
        this.value = str;
    }

    @Override
    public byte[] enPkg() {
        byte[] pkgHead = packHead();
        byte[] pkgBody;

        if (pkgHead.length <= 0) {
            return pkgHead;
        }

        byte[] part01 = TntBleCommUtils.a().c(2);
        // The ordinal goes on the wire, so url is 1, serToken 2 and devToken 3; reordering WsType
        // changes the packet.
        byte[] part02 = TntBleCommUtils.a().c(type.ordinal());
        // getBytes uses the platform default charset, so the limits below count encoded bytes, not
        // characters.
        byte[] strs = value.getBytes();
        byte[] dst = null;
        switch (type) {
            case url:
                if (strs.length > 63) {
                    throw new IllegalArgumentException("url length must be < 64");
                }
                // The string is zero-padded into a fixed field, so a 6-byte url leaves 58 zeros.
                // The 63-byte limit keeps at least one trailing zero, while a 16-byte token fills
                // its field completely.
                dst = new byte[64];
                break;
            case serToken:
            case devToken:
                if (strs.length > 16) {
                    throw new IllegalArgumentException("token length must be <= 16");
                }
                dst = new byte[16];
                break;
            case unknown:
            default:
                throw new IllegalArgumentException("websocket type must be url/serToken/devToken");
        }
        Arrays.fill(dst, (byte) 0);
        System.arraycopy(strs, 0, dst, 0, strs.length);
        pkgBody = byteMergeAll(pkgHead, part01, part02, dst);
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
}
