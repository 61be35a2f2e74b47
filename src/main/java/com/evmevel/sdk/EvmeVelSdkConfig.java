/*
 * Immutable SDK settings for frame head, protocol version, BLE UUIDs, scan filters, MTU, Wi-Fi
 * endpoint, timeouts, callback executor and listeners. Builder holds the defaults, and its setters
 * mask or clamp values. build() copies everything into the final fields, takes a copy of the
 * profile list, and then runs checkUuidGroup(), which only logs warnings. autoUuidFromProfile
 * comes out true only when profiles were added and no UUID setter was called.
 */
package com.evmevel.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * SDK 配置（建造者模式）
 *
 * <p>帧头、UUID 基址、WiFi 地址等协议参数均可配置。
 */
public class EvmeVelSdkConfig {

    /**
     * Expands a 16-bit value into the Bluetooth base UUID, so 0xB0B0 gives
     * 0000B0B0-0000-1000-8000-00805F9B34FB.
     */
    static final String BASE_UUID_FMT = "0000%04X-0000-1000-8000-00805F9B34FB";
    /** 蓝牙基础 UUID 的低 64 位。 */
    private static final long SHORT_UUID_LSB = 0x800000805F9B34FBL;

    public final int frameHead;                     // 协议帧头
    public final int protocolVersion;               // 协议版本
    public final int uuidBase;                      // 16 位 UUID 基址
    public final UUID serviceUuid;                  // 服务
    public final UUID writeCharUuid;                // 写特征
    public final UUID notifyCmdUuid;                // 通知：命令/事件
    public final UUID notifyRealtimeUuid;           // 通知：实时数据（可为 null）
    public final UUID notifyFileDataUuid;           // 通知：文件数据
    public final String scanNamePrefix;             // 扫描用设备名前缀
    /** 扫描用厂商 ID（-1=不用） */
    public final int scanManufacturerId;
    public final DeviceMode deviceMode;             // 设备模式
    public final int mtuRequest;                    // 请求 MTU
    public final String wifiHost;                   // 设备热点地址
    public final int wifiPort;                      // 设备热点端口
    public final int commandTimeoutMs;              // 普通命令超时
    public final int wifiConnectTimeoutMs;          // Wi-Fi 建连超时
    public final int wifiReadTimeoutMs;             // Wi-Fi 单次读超时
    /** 回调派发 Executor */
    public final Executor callbackExecutor;
    public final int logLevel;                      // 日志级别
    /** 协议档案（由 Builder.profile() 添加） */
    public final List<ProtocolProfile> profiles;
    /** 已配置协议档案且未显式设置 UUID 时为 true。 */
    public final boolean autoUuidFromProfile;
    /** 录音实时音频回调（null=不收） */
    public final EvmeVelCallbacks.RealtimeStreamListener realtimeListener;
    /** WiFi 快传功能开关（默认 true） */
    public final boolean wifiEnabled;

    private EvmeVelSdkConfig(Builder b) {
        this.frameHead = b.frameHead;
        this.protocolVersion = b.protocolVersion;
        this.uuidBase = b.uuidBase;
        this.serviceUuid = b.serviceUuid;
        this.writeCharUuid = b.writeCharUuid;
        this.notifyCmdUuid = b.notifyCmdUuid;
        this.notifyRealtimeUuid = b.notifyRealtimeUuid;
        this.notifyFileDataUuid = b.notifyFileDataUuid;
        this.scanNamePrefix = b.scanNamePrefix;
        this.scanManufacturerId = b.scanManufacturerId;
        this.deviceMode = b.deviceMode;
        this.mtuRequest = b.mtuRequest;
        this.wifiHost = b.wifiHost;
        this.wifiPort = b.wifiPort;
        this.commandTimeoutMs = b.commandTimeoutMs;
        this.wifiConnectTimeoutMs = b.wifiConnectTimeoutMs;
        this.wifiReadTimeoutMs = b.wifiReadTimeoutMs;
        this.callbackExecutor = b.callbackExecutor;
        this.logLevel = b.logLevel;
        // Copying the list means later profile() calls on the same Builder cannot alter a config
        // that is already built.
        this.profiles = Collections.unmodifiableList(new ArrayList<>(b.profiles));
        this.autoUuidFromProfile = !b.profiles.isEmpty() && !b.uuidTouched;
        this.realtimeListener = b.realtimeListener;
        this.wifiEnabled = b.wifiEnabled;
        // Runs last because it reads the UUID fields and autoUuidFromProfile assigned above.
        checkUuidGroup();
    }

    /** UUID 的 16 位值（不是基于蓝牙基础 UUID 的返回 -1）。 */
    private static int shortValueOf(UUID u) {
        if (u == null) return -1;
        long msb = u.getMostSignificantBits(), lsb = u.getLeastSignificantBits();
        if ((msb >>> 48) != 0) return -1;
        if (((msb >>> 16) & 0xFFFFL) != 0) return -1;
        if ((msb & 0xFFFFL) != 0x1000L) return -1;
        if (lsb != 0x800000805F9B34FBL) return -1;
        return (int) ((msb >>> 32) & 0xFFFFL);
    }

    /**
     * Masks to 16 bits and prints four uppercase digits.
     */
    private static String hex(int v) { return String.format(Locale.US, "%04X", v & 0xFFFF); }

    /** 检查 UUID 组是否连号（serviceUuid=N，其余依次 N+1..N+4）；只打日志不抛错，非 16 位 UUID 跳过。 */
    private void checkUuidGroup() {
        // Skipped when the UUIDs are to come from the profiles.
        if (autoUuidFromProfile) return;
        int base = shortValueOf(serviceUuid);
        if (base < 0) return;
        // Array order matches the offsets +1..+4 that uuidBase() assigns.
        UUID[] grp = {writeCharUuid, notifyCmdUuid, notifyRealtimeUuid, notifyFileDataUuid};
        String[] name = {"writeCharUuid", "notifyCmdUuid", "notifyRealtimeUuid", "notifyFileDataUuid"};
        for (int i = 0; i < grp.length; i++) {
            int v = shortValueOf(grp[i]);
            // Null or full 128-bit UUIDs are skipped, so a null notifyRealtimeUuid raises no
            // warning.
            if (v < 0) continue;
            // With base 0xB0B0, i=2 (notifyRealtimeUuid) must be 0xB0B3.
            int expect = base + 1 + i;
            if (v != expect) {
                SDKLogger.w("UUID 组不连续：" + name[i] + "=0x" + hex(v) + "，但 serviceUuid=0x" + hex(base)
                        + " 要求 0x" + hex(expect) + " —— 固件里 5 个 UUID 是连号定义的，只改一个会「连得上、订阅不到」"
                        + "。改用 uuidBase() 整套配置，或补齐其余几个");
            }
        }
        // uuidBase changes only through uuidBase(), so serviceUuid(0xC0C0) alone leaves it at
        // 0xB0B0 and triggers this warning.
        if (uuidBase != base) {
            SDKLogger.w("uuidBase=0x" + hex(uuidBase) + " 与实际 serviceUuid=0x" + hex(base)
                    + " 不一致（uuidBase 仅用于日志，真正生效的是各 UUID 字段）");
        }
    }

    // ========================================================================
    // Builder
    // ========================================================================
    public static class Builder {

        private int frameHead = 0xA00A;
        private int protocolVersion = 1;
        /** 协议档案，profile() 每调用一次追加一条。 */
        private final List<ProtocolProfile> profiles = new ArrayList<>();
        /**
         * The defaults form the consecutive group 0xB0B0..0xB0B4 and agree with uuidBase, so a
         * default build logs nothing.
         */
        private UUID serviceUuid = shortUuid(0xB0B0);
        private UUID writeCharUuid = shortUuid(0xB0B1);
        private UUID notifyCmdUuid = shortUuid(0xB0B2);
        private UUID notifyRealtimeUuid = shortUuid(0xB0B3);
        private UUID notifyFileDataUuid = shortUuid(0xB0B4);
        /** 是否显式设置过 UUID。 */
        private boolean uuidTouched = false;
        private int uuidBase = 0xB0B0;           // 默认的基址
        private String scanNamePrefix = "AI Note";
        private int scanManufacturerId = -1;
        private DeviceMode deviceMode = DeviceMode.AUTO;
        private int mtuRequest = 247;
        private String wifiHost = "192.168.200.1";
        private int wifiPort = 8475;
        private int commandTimeoutMs = 8000;
        private int wifiConnectTimeoutMs = 8000;
        private int wifiReadTimeoutMs = 15000;
        /**
         * Stays null unless set.
         */
        private Executor callbackExecutor;
        private int logLevel = 4;
        private EvmeVelCallbacks.RealtimeStreamListener realtimeListener;
        private boolean wifiEnabled = true;          // WiFi 快传默认开

        /**
         * Masks to 16 bits first, so 0x1B0B0 becomes 0xB0B0.
         */
        public static UUID shortUuid(int s16) {
            return UUID.fromString(String.format(BASE_UUID_FMT, s16 & 0xFFFF));
        }

        public Builder frameHead(int head) {
            // Only the low 16 bits are kept.
            this.frameHead = head & 0xFFFF;
            return this;
        }

        public Builder frameHead(int highByte, int lowByte) {
            // (0xA0, 0x0A) gives 0xA00A, which is the default.
            return frameHead(((highByte & 0xFF) << 8) | (lowByte & 0xFF));
        }

        /** 协议版本（默认 1）。 */
        public Builder protocolVersion(int version) {
            // Only the low 8 bits are kept, so 0x101 becomes 1.
            this.protocolVersion = version & 0xFF;
            return this;
        }

        /** 追加一条协议档案（语义见 {@link ProtocolProfile}）。 */
        public Builder profile(int proto, int size0x12, int off0x23, int step0x15) {
            // Size and step are cut to 16 bits and offset to 8 bits; entries are appended, with no
            // deduplication.
            profiles.add(new ProtocolProfile(proto, size0x12 & 0xFFFF,
                    off0x23 & 0xFF, step0x15 & 0xFFFF));
            return this;
        }

        /** 16 位 UUID 基址（BASE→service, +1 写, +2 命令通知, +3 实时通知, +4 文件数据通知） */
        public Builder uuidBase(int base) {
            // Sets all five UUIDs at once, so 0xC0C0 yields 0xC0C0..0xC0C4 and passes the group
            // check.
            this.uuidTouched = true;
            this.uuidBase = base;
            this.serviceUuid = shortUuid(base);
            this.writeCharUuid = shortUuid(base + 1);
            this.notifyCmdUuid = shortUuid(base + 2);
            this.notifyRealtimeUuid = shortUuid(base + 3);
            this.notifyFileDataUuid = shortUuid(base + 4);
            return this;
        }

        /** 完整 UUID 字符串。 */
        public Builder serviceUuid(String uuid) {
            this.uuidTouched = true;
            // UUID.fromString throws IllegalArgumentException on a malformed string, so the error
            // surfaces here rather than at build().
            this.serviceUuid = UUID.fromString(uuid);
            return this;
        }

        public Builder serviceUuid(int s16) {
            this.uuidTouched = true;
            this.serviceUuid = shortUuid(s16);
            return this;
        }

        public Builder writeCharUuid(String uuid) {
            this.uuidTouched = true;
            this.writeCharUuid = UUID.fromString(uuid);
            return this;
        }

        public Builder writeCharUuid(int s16) {
            this.uuidTouched = true;
            this.writeCharUuid = shortUuid(s16);
            return this;
        }

        public Builder notifyCmdUuid(String uuid) {
            this.uuidTouched = true;
            this.notifyCmdUuid = UUID.fromString(uuid);
            return this;
        }

        public Builder notifyCmdUuid(int s16) {
            this.uuidTouched = true;
            this.notifyCmdUuid = shortUuid(s16);
            return this;
        }

        public Builder notifyRealtimeUuid(String uuid) {
            this.uuidTouched = true;
            // A null string clears the realtime UUID, while the other String setters hand their
            // argument straight to UUID.fromString.
            this.notifyRealtimeUuid = uuid == null ? null : UUID.fromString(uuid);
            return this;
        }

        public Builder notifyRealtimeUuid(int s16) {
            this.uuidTouched = true;
            this.notifyRealtimeUuid = shortUuid(s16);
            return this;
        }

        public Builder notifyFileDataUuid(String uuid) {
            this.uuidTouched = true;
            this.notifyFileDataUuid = UUID.fromString(uuid);
            return this;
        }

        public Builder notifyFileDataUuid(int s16) {
            this.uuidTouched = true;
            this.notifyFileDataUuid = shortUuid(s16);
            return this;
        }

        /** 扫描用设备名前缀。 */
        public Builder scanNamePrefix(String prefix) {
            this.scanNamePrefix = prefix;
            return this;
        }

        /** 扫描用厂商 ID（-1=不用）。 */
        public Builder scanManufacturerId(int id) {
            // -1 turns manufacturer filtering off.
            this.scanManufacturerId = id;
            return this;
        }

        /** 设备模式（默认 AUTO）。 */
        public Builder deviceMode(DeviceMode mode) {
            this.deviceMode = mode;
            return this;
        }

        public Builder withDataSerial() {
            // Shortcut for deviceMode(DeviceMode.SERIAL); withoutDataSerial() likewise selects
            // RAW.
            this.deviceMode = DeviceMode.SERIAL;
            return this;
        }

        public Builder withoutDataSerial() {
            this.deviceMode = DeviceMode.RAW;
            return this;
        }

        /** 请求 MTU。 */
        public Builder mtuRequest(int mtu) {
            this.mtuRequest = mtu;
            return this;
        }

        /** Wi-Fi 快传地址/端口。 */
        public Builder wifiHost(String host) {
            this.wifiHost = host;
            return this;
        }

        public Builder wifiPort(int port) {
            this.wifiPort = port;
            return this;
        }

        public Builder commandTimeoutMs(int ms) {
            // Values below 1000 are raised to 1000, so 500 becomes 1000; the two Wi-Fi timeouts
            // below apply the same floor.
            this.commandTimeoutMs = ms < 1000 ? 1000 : ms;
            return this;
        }

        public Builder wifiConnectTimeoutMs(int ms) {
            this.wifiConnectTimeoutMs = ms < 1000 ? 1000 : ms;
            return this;
        }

        public Builder wifiReadTimeoutMs(int ms) {
            this.wifiReadTimeoutMs = ms < 1000 ? 1000 : ms;
            return this;
        }

        public Builder callbackExecutor(Executor executor) {
            this.callbackExecutor = executor;
            return this;
        }

        public Builder logLevel(int level) {
            this.logLevel = level;
            return this;
        }

        /** WiFi 快传开关（false → WiFi 快传禁用）。 */
        public Builder wifiEnabled(boolean enabled) {
            this.wifiEnabled = enabled;
            return this;
        }

        /** 录音实时音频监听（默认 null=不收）。 */
        public Builder realtimeListener(EvmeVelCallbacks.RealtimeStreamListener listener) {
            this.realtimeListener = listener;
            return this;
        }

        public EvmeVelSdkConfig build() {
            // Each call makes a new config with its own profile copy and runs the UUID check
            // again.
            return new EvmeVelSdkConfig(this);
        }
    }
}
