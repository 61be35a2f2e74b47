/*
 * Immutable set of the pen's link parameters, with helpers that split the 16-bit frame head into
 * its high and low bytes and a hex toString for logs.
 */
package com.evmevel.sdk;

import java.util.Locale;

/**
 * 笔端传输协议参数：厂商标识、帧头、协议版本与 BLE UUID 的 16-bit 基数段。
 */
public final class ProtocolProfile {

    /** BLE 广播中的厂商标识，用于按型号区分。 */
    public final int manufacturerId;

    /** **16-bit** 帧头（高字节 + 低字节）。 */
    public final int frameHead;

    /** 协议版本号。 */
    public final int protocolVersion;

    /** BLE UUID 的 16-bit 基数段。 */
    public final int uuidBase;

    public ProtocolProfile(int manufacturerId, int frameHead, int protocolVersion, int uuidBase) {
        this.manufacturerId = manufacturerId;
        this.frameHead = frameHead;
        this.protocolVersion = protocolVersion;
        this.uuidBase = uuidBase;
    }

    /** 帧头高字节。 */
    public byte headByte0() { return (byte) ((frameHead >> 8) & 0xFF); }

    /** 帧头低字节。 */
    public byte headByte1() { return (byte) (frameHead & 0xFF); }

    @Override
    public String toString() {
        // Each head byte prints as two hex digits, and the manufacturer and UUID values pad to
        // four; for example, frameHead 0xA55A prints "head=A5 5A".
        return String.format(Locale.US, "mfr=0x%04X head=%02X %02X ver=0x%02X uuid=0x%04X",
                manufacturerId, headByte0(), headByte1(), protocolVersion, uuidBase);
    }
}
