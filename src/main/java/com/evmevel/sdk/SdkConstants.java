package com.evmevel.sdk;

import java.util.UUID;

/**
 * SDK 协议常量与底层小工具（包级私有）。
 *
 * <p>帧格式：
 * <pre>[帧头2][版本1][CMD 1][数据长度 1][数据 N][CRC16 2 LE]</pre>
 * CRC16-IBM 校验范围：帧头起至数据末尾（不含 CRC 本身）。</p>
 */
final class SdkConstants {

    /**
     * Only static members; the private constructor prevents instances.
     */
    private SdkConstants() { }

    // ===== 默认通信参数 =====
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    // ===== 命令 =====
    public static final int CMD_GET_SN = 0x01;
    public static final int CMD_GET_BIND_INFO = 0x02;
    public static final int CMD_BIND = 0x03;
    public static final int CMD_SET_TIME = 0x04;
    public static final int CMD_GET_DEVICE_INFO = 0x05;
    public static final int CMD_START_RECORD = 0x06;
    public static final int CMD_STOP_RECORD = 0x07;
    public static final int CMD_PAUSE_RECORD = 0x08;
    public static final int CMD_RESUME_RECORD = 0x09;
    public static final int CMD_GET_FILE_LIST = 0x0A;
    public static final int CMD_GET_FILE_DATA = 0x0B;
    public static final int CMD_STOP_GET_FILE = 0x0C;
    public static final int CMD_DELETE_FILE = 0x0D;
    public static final int CMD_DEVICE_STATE = 0x0F;
    public static final int CMD_FORMAT_DEVICE = 0x10;
    public static final int CMD_SET_LED = 0x11;
    public static final int CMD_FACTORY_RESET = 0x12;
    public static final int CMD_SET_USB_COPY = 0x13;
    public static final int CMD_SET_VOICE_CTRL = 0x14;
    public static final int CMD_GET_RECORD_INFO = 0x15;
    public static final int CMD_SET_SEGMENT = 0x16;
    public static final int CMD_SET_NOISE = 0x17; // 降噪等级 0~16
    public static final int CMD_SET_PHONE_TYPE = 0x18; // 手机类型 0=Android 1=iOS
    public static final int CMD_WIFI_TRANSFER = 0x1B; // WiFi 传输开关（0x01 开 / 0x00 关）
    public static final int CMD_SET_SCREEN_ON = 0x1A; // 点亮屏幕
    public static final int CMD_WIFI_CREDS = 0x1F;    // WiFi 凭证传递

    // ===== 手机类型（cmd=0x18 payload）=====
    public static final int PHONE_TYPE_ANDROID = 0;
    public static final int PHONE_TYPE_IOS = 1;

    // ===== cmd=0x17 降噪等级范围 =====
    /** 降噪等级下限。 */
    public static final int NOISE_MIN = 0;
    /** 降噪等级上限。 */
    public static final int NOISE_MAX = 16;
    // ===== WiFi 局域网传输（从机当 AP、TCP server）=====
    /** 从机 WiFi AP 固定 IP。 */
    public static final String WIFI_HOST = "192.168.200.1";
    /** 从机 TCP server 端口。 */
    public static final int WIFI_PORT = 8475;
    /** TCP 帧头魔数（15 字节 ASCII）。 */
    public static final byte[] WIFI_FRAME_HEAD = "XnoteWifiHead  ".getBytes();
    /** TCP 帧尾魔数（16 字节 ASCII，空格补齐）。 */
    public static final byte[] WIFI_FRAME_TAIL = "XnoteWifiTail   ".getBytes();
    /** WiFi 传输就绪信号的 cmd。 */
    public static final int WIFI_CMD_READY = 0x20;

    // ===== Opus 存储单元 =====
    /** Opus 采样率（Hz）。 */
    public static final int OPUS_SAMPLE_RATE = 16000;
    /** 每个 Opus 单元解码出的采样数。 */
    public static final int OPUS_SAMPLES_PER_UNIT = 320;
    /** Opus 单元头长度（字节）。 */
    public static final int OPUS_UNIT_HEADER = 8;
    /** Opus 单元负载长度（字节）。 */
    public static final int OPUS_UNIT_PAYLOAD = 80;
    /** Opus 单元总长度 = 头 + 负载。 */
    public static final int OPUS_UNIT_SIZE = 88;
    /** 断点偏移的默认对齐粒度（字节）。 */
    public static final int UNIT_ALIGN = 88;

    // ===== 文件名校验：1~32，仅 [0-9A-Za-z_] =====
    /** 文件名正则：1~32 位，仅 ASCII 数字 + 大小写字母 + 下划线。 */
    public static final String FILENAME_PATTERN = "^[0-9A-Za-z_]{1,32}$";

    /** 判断文件名是否合法（仅 [0-9A-Za-z_]，1~32 位）。null / 空 / 含非法字符 / 超长 → false。 */
    public static boolean isValidFileName(String name) {
        // The null check comes first because matches() on null would throw; the pattern is
        // anchored, so one bad character anywhere fails the whole name.
        return name != null && name.matches(FILENAME_PATTERN);
    }

    // ===== 通用状态码 =====
    public static final int STATUS_SUCCESS = 0x00;
    public static final int STATUS_FAIL = 0x01;
    public static final int STATUS_END = 0x02;

    /** 流水号长度（字节）。 */
    public static final int DATA_SERIAL_LEN = 4;

    // ===== CRC16（IBM/Modbus）=====

    /** CRC16-IBM/Modbus（poly 0xA001 反向，初值 0）。 */
    public static int crc16IBM(byte[] data, int offset, int length) {
        // The starting value is 0, so any change here changes every frame checksum this SDK builds
        // and checks.
        int crc = 0x0000;
        for (int i = offset; i < offset + length; i++) {
            // Masking stops negative bytes from sign-extending into the upper bits of crc.
            crc ^= (data[i] & 0xFF);
            for (int j = 0; j < 8; j++) {
                // The low bit is taken before the shift; this is the LSB-first (reflected) form
                // that pairs with polynomial 0xA001.
                int b = crc & 0x01;
                crc >>= 1;
                if (b != 0) crc ^= 0xA001;
            }
        }
        // Keeps the result to 16 bits; callers split it into two bytes, low byte first.
        return crc & 0xFFFF;
    }

    /** 把字节数组转成大写、空格分隔的 hex 字符串（"AA BB CC DD"）。 */
    public static String bytesToHex(byte[] bytes) {
        // A null input gives a marker string instead of throwing, so log lines need no guard.
        if (bytes == null) return "(null)";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The mask keeps each byte to two digits: byte -85 prints as "AB", not "FFFFFFAB".
            sb.append(String.format("%02X ", b & 0xFF));
        }
        // trim() drops the trailing separator; an empty array gives "".
        return sb.toString().trim();
    }
}
