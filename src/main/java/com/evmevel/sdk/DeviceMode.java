package com.evmevel.sdk;

/** 文件通道数据是否带序列号。*/
public enum DeviceMode {
    /** 数据不带序列号 → 原样透传，不剥离。*/
    RAW,
    /** 数据带序列号（每包前 4B 序号）→ 逐包剥离前 4 字节。*/
    SERIAL,
    /** 不确定 → 用首块数据探测（可能误判，建议尽量显式配置）。*/
    AUTO
}
