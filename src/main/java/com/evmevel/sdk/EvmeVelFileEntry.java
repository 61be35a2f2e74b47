/*
 * An immutable entry with a name, a byte size and a type, all public final fields set once by the
 * constructor.
 */
package com.evmevel.sdk;

/** 文件列表中的一条（cmd=0x0A），由 SdkProtocol.parseFileEntry 解析。 */
public class EvmeVelFileEntry {
    public final String name;             // 文件名，最多 14 个字符
    public final long bytes;              // 大小（字节）
    public final int type;                // 文件类型字节

    public EvmeVelFileEntry(String name, long bytes, int type) {
        this.name = name;
        this.bytes = bytes;
        this.type = type;
    }

    @Override
    public String toString() {
        // Prints the size with a B suffix, so a 2048-byte entry reads as 2048B.
        return "EvmeVelFileEntry{" + name + " " + bytes + "B type=" + type + "}";
    }
}
