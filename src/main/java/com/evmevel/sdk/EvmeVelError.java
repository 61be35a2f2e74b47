/*
 * Enumerates the SDK error codes, grouped by environment, protocol, file transfer and Wi-Fi quick
 * transfer. Each code carries a fixed Chinese default message. Callbacks deliver a code together
 * with a separate message string.
 */
package com.evmevel.sdk;

/**
 * 错误码
 */
public enum EvmeVelError {
    // ===== 环境 / 准备 =====
    NOT_INITIALIZED("SDK 未初始化"),
    BLE_NOT_CONNECTED("BLE 未连接"),
    BLE_GATT_ERROR("GATT 操作失败"),
    BLE_LINK_LOST("BLE 链路断开"),

    // ===== 通用 / 协议 =====
    COMMAND_TIMEOUT("命令响应超时"),
    INVALID_ARGUMENT("参数非法"),
    PROTOCOL_CRC("协议帧 CRC 校验失败"),
    PROTOCOL_MALFORMED("协议帧格式错误"),
    FILENAME_INVALID("文件名不合法（须 ^[0-9A-Za-z_]{1,32}$）"),

    // ===== 文件传输 =====
    DEVICE_BUSY("设备忙（已有传输在跑）"),
    FILE_NOT_FOUND("设备上无此文件"),
    TRANSFER_STOPPED("传输被停止"),
    TRANSFER_STALLED("数据流停滞（多次重试无进展）"),
    INTEGRITY_MISMATCH("完整性校验失败（已收 ≠ ⌊size/单元⌋×单元 − 起始偏移）"),
    STORAGE_IO("本地存储读写失败"),
    DECODER_INIT("音频解码器初始化失败（libasr.so 缺失？）"),

    // ===== WiFi 快传 =====
    WIFI_DISABLED("WiFi 快传已被配置禁用（EvmeVelSdkConfig.wifiEnabled=false）"),
    WIFI_UNSUPPORTED("该设备固件未启用 WiFi（0x05 偏移 44 = 0）"),
    WIFI_BLE_DANCE("0x1B 开热点流程失败"),
    WIFI_CONNECT("设备热点连接失败"),
    WIFI_TCP("TCP 建连/通信失败"),
    WIFI_SESSION_BUSY("已有 WiFi 快传会话在跑（单会话串行）"),
    WIFI_ABORTED_BY_DEV("设备中止了热点（0x1B 后窗口期有 BLE 流量？）"),

    UNKNOWN("未知错误");

    /**
     * Fixed text per constant, usable when no more specific message is at hand.
     */
    public final String defaultMessage;

    EvmeVelError(String defaultMessage) {
        this.defaultMessage = defaultMessage;
    }
}
