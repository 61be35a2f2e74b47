/*
 * Two stateless shared strategies turn a file-channel chunk into content: SERIAL drops a 4-byte
 * prefix and RAW passes chunks through unchanged.
 */
package com.evmevel.sdk;

/** 文件下载数据模式：原始（无序列号）或带序列号（每包前 4B 为序号）。*/
interface FileDataParser {
    /** 从原始块提取内容（SERIAL 剥离头 4 字节，长度≤4 时原样返回；RAW 原样返回）。*/
    byte[] toContent(byte[] chunk);

    /** 前 4 字节作大端无符号 32 位序号；<4B 返 -1。*/
    long serialOf(byte[] chunk);

    /** 序列模式：每包前 4 字节为序号，剥离返回负载。*/
    FileDataParser SERIAL = new FileDataParser() {
        @Override public byte[] toContent(byte[] chunk) {
            // A chunk of four bytes or fewer is returned as is, not emptied, so a bare 4-byte
            // serial is kept as content.
            if (chunk == null || chunk.length <= 4) return chunk;
            byte[] out = new byte[chunk.length - 4];
            System.arraycopy(chunk, 4, out, 0, out.length);
            return out;
        }

        @Override public long serialOf(byte[] chunk) {
            if (chunk == null || chunk.length < 4) return -1;
            // The masks and long shifts keep the value unsigned, so FF FF FF FF gives 4294967295,
            // not -1.
            return ((long) (chunk[0] & 0xFF) << 24) | ((long) (chunk[1] & 0xFF) << 16)
                    | ((long) (chunk[2] & 0xFF) << 8) | (chunk[3] & 0xFF);
        }

        @Override public String toString() { return "SERIAL"; }
    };

    /** 原始模式：不剥离，返回原块。*/
    FileDataParser RAW = new FileDataParser() {
        @Override public byte[] toContent(byte[] chunk) { return chunk; }

        // RAW chunks have no serial, so this always returns -1.
        @Override public long serialOf(byte[] chunk) { return -1; }

        @Override public String toString() { return "RAW"; }
    };
}
