/*
 * Drives one BLE link to a recording pen, from scanning through GATT setup to routing its
 * notifications. Scan results record each address's manufacturer ID, which connect uses to pick a
 * protocol profile (frame head, version, UUID group). GATT work runs one operation at a time
 * through a queue, in this order: service discovery, then initialize (subscriptions, phone-type
 * write, binding request, probe wait, MTU), then ready. Almost all state changes run on the
 * main-looper handler via onMain and session. A generation counter (connectionRequest) makes stale
 * timers and retries do nothing, and readyLink exposes the ready link to the static helpers.
 */
package com.evmevel.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class SdkBleClient {

    private final Context context;
    private final EvmeVelSdkConfig config;
    /**
     * Every GATT callback is delivered on this handler because connectGatt passes it, and
     * onMain/session move other callers onto it, so link state is changed from one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;

    /**
     * These start as the config's UUIDs and are replaced by applyUuidBase when a profile is
     * applied with autoUuidFromProfile on. They are volatile because scan, command and
     * notification callers read them.
     */
    private volatile UUID serviceUuid, writeCharUuid, notifyCmdUuid, notifyRealtimeUuid, notifyFileDataUuid;
    private volatile byte frameHead0;
    private volatile byte frameHead1;
    /**
     * -1 here and in resolvedUuidBase means not yet resolved. protocolResolved becomes true only
     * at the end of applyProtocol.
     */
    private volatile int protocolVersion = -1;
    private volatile int resolvedUuidBase = -1;
    private volatile boolean protocolResolved;

    private volatile BluetoothGatt gatt;
    private String targetAddress;
    private BluetoothGattCharacteristic writeChar, cmdNotifyChar, fileDataChar;

    private EvmeVelCallbacks.ScanListener scanListener;
    private EvmeVelCallbacks.ConnectionListener connectionListener;
    private NotifyDispatcher dispatcher;

    /** 指令通道帧重组器（定案协议参数时重建） */
    private volatile SdkProtocol.FrameStreamParser frameParser;

    // 统计
    private volatile long notifyCmdCount, notifyFileCount;

    /**
     * 23 is the smallest ATT MTU, which leaves a 20-byte payload (mtu - 3) until negotiation
     * raises it. connect puts it back to 23.
     */
    private volatile int negotiatedMtu = 23;
    /**
     * Non-null only while setup is pending. The connection callback uses it to decide whether a
     * failed link may be retried instead of failing.
     */
    private Runnable initializationTimeout;
    private Runnable linkRetry;
    private final BleConnectionTrace connectionTrace =
            new BleConnectionTrace(android.os.SystemClock::elapsedRealtime);
    private final BleLinkRetry linkAttempts = new BleLinkRetry();
    /**
     * Generation number raised by cancelInitialization. Delayed runnables capture it and do
     * nothing if it has changed since.
     */
    private long connectionRequest;
    /**
     * Elapsed-realtime time before which RSSI reads are refused after a timeout; 0 means no hold.
     */
    private long rssiRetryAt;
    /**
     * Serial GATT queue timed on the main handler. Its failure hook turns a failed stage into
     * fail(-2, "stage:status"), which tears the link down.
     */
    private final GattOperationQueue operations = new GattOperationQueue(
            new GattOperationQueue.Scheduler() {
                @Override public void later(Runnable task, long delayMillis) {
                    main.postDelayed(task, delayMillis);
                }
                @Override public void cancel(Runnable task) {
                    main.removeCallbacks(task);
                }
            },
            (stage, status) -> fail(-2, stage + ":" + status));
    private volatile boolean connected;
    /** Wi‑Fi 传输移交中：此时不读 RSSI、不请求 PHY */
    private volatile boolean wifiHandoff;
    /** 进程内最近一条已就绪的连接（供静态方法读取），仅主线程写入 */
    private static volatile SdkBleClient readyLink;
    /** 初始化期间收到的 0x02 绑定响应（由 takeInitialBinding 取走） */
    private byte[] initialBinding;
    /** 绑定探测回调：非空时本次连接只为读取绑定响应 */
    private Consumer<byte[]> bindingProbe;
    /** 最近一次连接的诊断摘要（跨实例共享） */
    private static volatile String transportDiagnostic = "idle";

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            session(gatt, () -> {
                traceEvent("link_callback status=" + status + " state=" + newState);
                // While setup is pending, BleLinkRetry judges whether this status warrants a new
                // connect. retryLink replaces gatt, so session then ignores later callbacks from
                // the old object.
                if (initializationTimeout != null && linkAttempts.shouldRetry(status, connected)) {
                    retryLink();
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    linkAttempts.linked();
                    // Discovery is a required queue entry keyed "services" with a 5 s limit.
                    // onServicesDiscovered completes it, and its completion hands over to
                    // initialize.
                    operations.add("services", true, 5000,
                            () -> {
                                trace("services_discovery");
                                return gatt.discoverServices();
                            },
                            (success, reason) -> initialize(gatt));
                } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    fail(status, "link_disconnected");
                }
            });
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            session(gatt, () -> {
                traceEvent("services_callback status=" + status);
                operations.complete("services", status == BluetoothGatt.GATT_SUCCESS);
            });
        }
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            session(gatt, () -> {
                traceEvent("mtu_callback status=" + status + " mtu=" + mtu);
                // A failed or sub-minimum result leaves the previous value, normally 23. The queue
                // entry completes either way.
                if (status == BluetoothGatt.GATT_SUCCESS && mtu >= 23) negotiatedMtu = mtu;
                SDKLogger.d("BLE negotiated_mtu=" + negotiatedMtu + " status=" + status);
                operations.complete("mtu", status == BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int tx, int rx, int status) {
            session(gatt, () -> {
                traceEvent("phy_callback status=" + status + " tx=" + tx + " rx=" + rx);
                operations.complete("phy", status == BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            session(gatt, () -> {
                // A set hold means an earlier read timed out, so this reply is late. It is
                // dropped, and clearing the hold lets the next read go ahead at once. A normal
                // read starts with the hold at 0.
                if (rssiRetryAt != 0) {
                    rssiRetryAt = 0;
                    return;
                }
                lastRssi = rssi;
                operations.complete("rssi", status == BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor desc, int status) {
            session(gatt, () -> {
                traceEvent("notify_callback uuid=" + desc.getCharacteristic().getUuid() + " status=" + status);
                // Completion keys must match the ones used when enqueuing: "notify:<uuid>" in
                // subscribe and "write:<uuid>" in enqueueWrite.
                operations.complete("notify:" + desc.getCharacteristic().getUuid(),
                        status == BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            session(gatt, () -> {
                traceEvent("write_callback status=" + status);
                operations.complete("write:" + c.getUuid(), status == BluetoothGatt.GATT_SUCCESS);
            });
        }

        // Android 13+ 新回调（value 直接给字节）
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
            // The bytes are cloned before the hop to the main thread, so the array passed on is
            // independent of the one the stack supplied.
            receive(gatt, ch.getUuid(), value.clone());
        }

        // Android 12 及以下（从 ch 取字节）
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            // Older callback that reads the bytes from the characteristic; a null value is
            // skipped.
            byte[] value = ch.getValue();
            if (value != null) receive(gatt, ch.getUuid(), value.clone());
        }
    };

    private int lastRssi;

    /**
     * With no profiles the protocol is fixed from config at construction. Otherwise resolution
     * waits for connect (manufacturer ID) or initialize (service UUIDs). If the Bluetooth service
     * is absent the adapter stays null and startScan returns false.
     */
    public SdkBleClient(Context context, EvmeVelSdkConfig config) {
        this.context = context.getApplicationContext();
        this.config = config;
        applyUuidsFromConfig();
        if (config.profiles.isEmpty()) {
            resolveProtocol(config.frameHead, config.protocolVersion, null);   // 单机型：构造时即定案
        }
        BluetoothManager bm = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = bm != null ? bm.getAdapter() : null;
    }

    /** 最近一次连接的诊断摘要 */
    public static String diagnostics() {
        return transportDiagnostic;
    }

    private void trace(String stage) {
        connectionTrace.step(stage);
        publishDiagnostics();
    }

    private void traceEvent(String event) {
        connectionTrace.event(event);
        publishDiagnostics();
    }

    /**
     * Builds the summary from the trace, current MTU and ready flag. While a binding probe is
     * active the shared static summary is left as it was, but the log line is still written.
     */
    private void publishDiagnostics() {
        String summary = connectionTrace.snapshot(negotiatedMtu, connected);
        // 绑定探测不覆盖诊断摘要
        if (bindingProbe == null) {
            transportDiagnostic = summary;
        }
        SDKLogger.d("BLE " + summary);
    }

    // ===== 统计 =====
    /** 控制通道通知计数 */
    public long getNotifyCmdCount() { return notifyCmdCount; }
    /** 文件通道通知计数 */
    public long getNotifyFileCount() { return notifyFileCount; }

    /** 已定案帧头；未定案返 null */
    byte[] resolvedFrameHead() {
        // Returns a fresh two-byte array on each call.
        return protocolResolved ? new byte[]{frameHead0, frameHead1} : null;
    }

    /** 已定案协议版本号；未定案 -1 */
    int resolvedProtocolVersion() {
        return protocolVersion;
    }

    /** 已定案 UUID 组；未定案 -1 */
    int resolvedUuidBase() {
        return resolvedUuidBase;
    }

    /**
     * 定案协议参数；已定案时只放行相同帧头。
     * @return true=已生效或与已定案帧头相同；false=与已定案冲突，拒绝改
     */
    boolean resolveProtocol(int frameHeadWord, int version, ProtocolProfile from) {
        // The word is split high byte first: 0x1234 gives frameHead0 0x12 and frameHead1 0x34.
        // Once resolved, a different head is refused because the parser may hold half a frame. The
        // same head returns true without reapplying the version or profile.
        int word = frameHeadWord & 0xFFFF;
        if (protocolResolved) {
            int defined = ((frameHead0 & 0xFF) << 8) | (frameHead1 & 0xFF);
            if (defined != word) {
                SDKLogger.w("协议参数已定案（帧头 "
                        + frameParser.headHex()
                        + "），拒绝改成 " + String.format(java.util.Locale.US, "%02X %02X", word >> 8 & 0xFF, word & 0xFF)
                        + "（避免已收半帧错位）");
                return false;
            }
            return true;   // 同帧头复写：放行
        }
        applyProtocol(word, version, from);
        return true;
    }

    /** 应用协议参数（定案路径内部直写） */
    private void applyProtocol(int word, int version, ProtocolProfile from) {
        // The version is masked to 0–255. Rebuilding the parser discards any buffered partial
        // frame.
        frameHead0 = (byte) ((word >> 8) & 0xFF);
        frameHead1 = (byte) (word & 0xFF);
        protocolVersion = version & 0xFF;
        frameParser = RecordingCardProtocol.responseParser(word & 0xFFFF);
        // UUID 组定案：profile 优先，全局配置兜底
        // 命中 profile 且开启 autoUuidFromProfile 时，UUID 随之套用
        resolvedUuidBase = (from != null) ? from.uuidBase : config.uuidBase;
        boolean uuidApplied = (from != null) && config.autoUuidFromProfile;
        if (uuidApplied) applyUuidBase(from.uuidBase);
        // Set last, so isProtocolResolved sees true only after the heads and parser are in place.
        protocolResolved = true;
        SDKLogger.i("协议参数已定案：帧头=" + frameParser.headHex()
                + " 版本=0x" + String.format(java.util.Locale.US, "%02X", protocolVersion)
                + " UUID 组=0x" + String.format(java.util.Locale.US, "%04X", resolvedUuidBase)
                + (from != null ? "（来自 " + from + "）" : "（来自显式配置）")
                + (uuidApplied ? "；UUID 已随之套用（客户未显式声明 UUID）" : ""));
    }

    /** 扫描期登记：地址 → 广播首个 Manufacturer Data 厂商 ID */
    private void rememberManufacturerId(String address, int manufacturerId) {
        if (address == null || manufacturerId < 0) return;
        synchronized (mfrByAddress) {
            // The map is capped by clearing it completely once it passes 256 entries, so every
            // earlier address is forgotten, not just the oldest.
            if (mfrByAddress.size() > 256) mfrByAddress.clear();
            mfrByAddress.put(address.toUpperCase(Locale.US), manufacturerId);
        }
    }

    /**
     * 连接前按目标地址扫描到的厂商 ID 选定 config.profiles 中的协议参数；
     * 未登记或未扫到时沿用现有参数。
     */
    private void rebindProfileForAddress(String address) {
        // No-op for single-model configs or a null address.
        if (config.profiles.isEmpty() || address == null) return;
        Integer mfr;
        synchronized (mfrByAddress) {
            mfr = mfrByAddress.get(address.toUpperCase(Locale.US));
        }
        if (mfr == null || mfr.intValue() < 0) {
            if (!protocolResolved) {
                SDKLogger.i("按目标地址 " + address
                        + " 定案：本次会话没扫到它的广播 ⇒ 无法判定协议参数（AUTO 模式下需先扫描，或把参数显式配死）");
            }
            return;
        }
        ProtocolProfile profile = null;
        // The first profile with a matching manufacturer ID wins; later duplicates are never
        // consulted.
        for (ProtocolProfile p : config.profiles) {
            if (p.manufacturerId == mfr.intValue()) {
                profile = p;
                break;
            }
        }
        if (profile == null) {
            SDKLogger.w("按目标地址 " + address + " 定案失败：厂商 ID=0x"
                    + String.format(Locale.US, "%04X", mfr)
                    + " 未在 config.profiles 里登记 ⇒ 沿用现有参数");
            return;
        }
        int word = profile.frameHead & 0xFFFF;
        // Nothing to do when the head, version and UUID group already match this profile.
        if (protocolResolved && (((frameHead0 & 0xFF) << 8) | (frameHead1 & 0xFF)) == word
                && protocolVersion == (profile.protocolVersion & 0xFF) && resolvedUuidBase == profile.uuidBase) {
            return;
        }
        if (protocolResolved) {
            SDKLogger.w("连接前重定案：帧头 " + frameParser.headHex()
                    + " → " + String.format(Locale.US, "%02X %02X", word >> 8 & 0xFF, profile.frameHead & 0xFF)
                    + "，UUID 组 → 0x" + String.format(Locale.US, "%04X", profile.uuidBase)
                    + "（目标 " + address + " 广播厂商 ID=0x" + String.format(Locale.US, "%04X", mfr)
                    + "）—— 此刻还没连接，不存在半帧错位");
        }
        // Calls applyProtocol directly, bypassing resolveProtocol's refusal: no link exists yet,
        // and connect resets the parser straight after.
        applyProtocol(word, profile.protocolVersion, profile);
    }

    /** 协议参数是否已定案——所有 BLE 业务出口的守卫 */
    boolean isProtocolResolved() {
        // Guard for frame building and initialization: both the flag and the parser must be
        // present.
        return protocolResolved && frameParser != null;
    }

    private void applyUuidsFromConfig() {
        serviceUuid = config.serviceUuid;
        writeCharUuid = config.writeCharUuid;
        notifyCmdUuid = config.notifyCmdUuid;
        notifyRealtimeUuid = config.notifyRealtimeUuid;
        notifyFileDataUuid = config.notifyFileDataUuid;
    }

    /** 按 UUID 组重算服务与 4 个 characteristic 的 UUID（base..base+4） */
    private void applyUuidBase(int base) {
        // Consecutive short UUIDs: base 0x1000 gives service 0x1000, write 0x1001, command notify
        // 0x1002, realtime 0x1003 and file data 0x1004.
        serviceUuid = EvmeVelSdkConfig.Builder.shortUuid(base);
        writeCharUuid = EvmeVelSdkConfig.Builder.shortUuid(base + 1);
        notifyCmdUuid = EvmeVelSdkConfig.Builder.shortUuid(base + 2);
        notifyRealtimeUuid = EvmeVelSdkConfig.Builder.shortUuid(base + 3);
        notifyFileDataUuid = EvmeVelSdkConfig.Builder.shortUuid(base + 4);
    }

    // ===== 扫描 =====
    public void setScanListener(EvmeVelCallbacks.ScanListener l) { this.scanListener = l; }

    /** 地址（大写）→ 广播厂商 ID */
    private final Map<String, Integer> mfrByAddress = new HashMap<>();

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord rec = result.getScanRecord();
            // The advertised name in the scan record is preferred, with the device's cached name
            // as fallback.
            String evmevelName = (rec != null) ? rec.getDeviceName() : null;
            if (evmevelName == null) evmevelName = result.getDevice().getName();
            // The name prefix is matched here, since a scan filter can only match whole names.
            String prefix = config.scanNamePrefix;
            if (prefix != null && (evmevelName == null || !evmevelName.startsWith(prefix))) return;
            // 首个 Manufacturer Data 的厂商 ID，连接前用于选定 profile
            int manufacturerId = -1;
            if (rec != null) {
                SparseArray<byte[]> mfr = rec.getManufacturerSpecificData();
                // SparseArray keeps keys in ascending order, so keyAt(0) is the lowest
                // manufacturer ID in the advertisement; -1 means none.
                if (mfr != null && mfr.size() > 0) manufacturerId = mfr.keyAt(0);
            }
            final EvmeVelDevice device = new EvmeVelDevice(result.getDevice(),
                    result.getRssi(), evmevelName, manufacturerId);
            rememberManufacturerId(device.address(), manufacturerId);
            EvmeVelSdk.postToMain(() -> {
                // The listener is read at delivery time on the main thread, so one replaced or
                // cleared after the scan result is respected.
                EvmeVelCallbacks.ScanListener l = scanListener;
                if (l != null) l.onFound(device);
            });
        }
    };

    public boolean startScan() {
        if (adapter == null || !adapter.isEnabled()) return false;
        // One filter is always passed. With no manufacturer ID it is an empty filter that matches
        // every device; the name prefix is applied in onScanResult.
        List<ScanFilter> filters = new ArrayList<>();
        ScanFilter.Builder b = new ScanFilter.Builder();
        // 名称前缀在 onScanResult 中按前缀匹配（ScanFilter 只能整名匹配）
        if (config.scanManufacturerId >= 0) {
            // Empty data and mask make the filter match on the manufacturer ID alone.
            b.setManufacturerData(config.scanManufacturerId, new byte[0], new byte[0]);
        }
        filters.add(b.build());
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        adapter.getBluetoothLeScanner().startScan(filters, settings, scanCallback);
        return true;
    }

    public void stopScan() {
        if (adapter == null || !adapter.isEnabled()) return;
        // Exceptions from stopping are ignored so stopScan and close can always run.
        try { adapter.getBluetoothLeScanner().stopScan(scanCallback); } catch (Exception ignored) {}
    }

    // ===== 连接 =====
    public void setConnectionListener(EvmeVelCallbacks.ConnectionListener l) { this.connectionListener = l; }

    /** 通知分发：指令通道帧与文件通道数据 */
    interface NotifyDispatcher {
        /**
         * Returns the subset of frames to be treated as control frames; only these are forwarded.
         */
        List<SdkProtocol.Frame> takeControlFrames(List<SdkProtocol.Frame> frames);

        void onCommandFrames(List<SdkProtocol.Frame> frames);

        /** 文件通道：一条通知原样下发 */
        void onFileData(byte[] load);
    }
    public void setNotifyDispatcher(NotifyDispatcher d) { this.dispatcher = d; }
    /** 实时通道数据拆分器；为空时按 deviceMode 处理 */
    private volatile DataModeProbe dataProbe;
    void setDataProbe(DataModeProbe p) { this.dataProbe = p; }

    /**
     * Ready requires both the flag and a live GATT object.
     */
    public boolean isConnected() { return connected && gatt != null; }

    /** 取走就绪连接在初始化期间收到的绑定响应（地址需匹配）；取走即清 */
    public static byte[] takeInitialBinding(String address) {
        // Only the most recent ready link in the process is consulted. The address must match
        // ignoring case, and the stored response is cleared once taken, so a second call gets
        // null.
        SdkBleClient c = readyLink;
        if (c == null || !address.equalsIgnoreCase(c.targetAddress)) return null;
        byte[] b = c.initialBinding;
        c.initialBinding = null;
        return b;
    }

    /**
     * 读取就绪连接的 RSSI。仅当连接就绪、地址匹配、未处于 Wi‑Fi 移交且队列空闲时读，
     * 否则回 null。
     */
    public static void readConnectedRssi(String address, java.util.function.Consumer<Integer> onResult) {
        SdkBleClient c = readyLink;
        if (c == null) { onResult.accept(null); return; }
        // The checks run on the main thread, where the link fields are changed, so they see a
        // consistent state.
        c.onMain(() -> {
            BluetoothGatt g = c.gatt;
            // Returns null without reading if the link is not the current ready one, is in Wi‑Fi
            // handoff, is inside the hold window, has another address, or has queued operations.
            if (readyLink != c || g == null || !c.connected || c.wifiHandoff
                    || android.os.SystemClock.elapsedRealtime() < c.rssiRetryAt
                    || !address.equalsIgnoreCase(c.targetAddress)
                    || !c.operations.isIdle()) {
                onResult.accept(null);
                return;
            }
            c.rssiRetryAt = 0L;
            // A non-required entry with a 1 s limit. A "callback_timeout" reason starts a 10 s
            // hold, and success reports the lastRssi stored by onReadRemoteRssi.
            c.operations.add("rssi", false, 1000, g::readRemoteRssi, (success, reason) -> {
                // 回调超时后 10 秒内不再读
                if ("callback_timeout".equals(reason)) {
                    c.rssiRetryAt = android.os.SystemClock.elapsedRealtime() + 10000;
                }
                onResult.accept(success ? c.lastRssi : null);
            });
        });
    }

    public void connect(String address) {
        onMain(() -> {
            // Raising the generation first voids the previous attempt's timeout and retry before
            // the old GATT is closed.
            cancelInitialization();
            closeGattQuietly();
            wifiHandoff = false;
            connectionTrace.begin();
            linkAttempts.begin();
            targetAddress = address;
            // 连接前按目标地址的广播厂商 ID 选定协议参数
            rebindProfileForAddress(address);
            // Drops bytes left from a previous link so the first frame on the new one parses from
            // its start.
            if (frameParser != null) frameParser.reset();
            negotiatedMtu = 23;
            publishDiagnostics();
            final long requestId = connectionRequest;
            // Fires 23 s after connect unless cancelInitialization runs first, on ready or on
            // fail. The captured id keeps an earlier connect's timer from failing this one.
            initializationTimeout = () -> {
                if (requestId == connectionRequest && !connected) {
                    fail(-2, "initialization_timeout");
                }
            };
            main.postDelayed(initializationTimeout, 23000);
            connectGatt();
        });
    }

    /**
     * Probe mode reuses connect. initialize then only subscribes the command channel and writes
     * 0x02, and receive closes the link and passes on the first binding response without ever
     * reporting onConnected.
     */
    public void probeBinding(String address, java.util.function.Consumer<byte[]> deliver) {
        onMain(() -> {
            bindingProbe = deliver;
            connect(address);
        });
    }

    private void connectGatt() {
        // Counts this attempt; "connect_gatt" is traced only for retries, when attempts exceed 1.
        linkAttempts.starting();
        if (linkAttempts.attempts() > 1) {
            trace("connect_gatt");
        }
        traceEvent("link_attempt=" + linkAttempts.attempts());
        try {
            // Direct connect (autoConnect false) over LE on the 1M PHY, with callbacks on the main
            // handler.
            gatt = adapter.getRemoteDevice(targetAddress).connectGatt(context, false,
                    gattCallback, BluetoothDevice.TRANSPORT_LE,
                    BluetoothDevice.PHY_LE_1M_MASK, main);
            // A null result and a thrown exception both end in fail with -2.
            if (gatt == null) fail(-2, "connect_rejected");
            else trace("link_connecting");
        } catch (RuntimeException e) {
            fail(-2, "connect:" + e.getClass().getSimpleName());
        }
    }

    private void cancelInitialization() {
        connectionRequest++;
        if (initializationTimeout != null) main.removeCallbacks(initializationTimeout);
        if (linkRetry != null) main.removeCallbacks(linkRetry);
        initializationTimeout = null;
        linkRetry = null;
    }

    private void retryLink() {
        // Closes the failed GATT and reconnects after 1.2 s, but only if no newer connect, close
        // or fail has changed the generation meanwhile.
        closeGattQuietly();
        trace("link_retry_wait");
        final long requestId = connectionRequest;
        linkRetry = () -> {
            if (requestId == connectionRequest) connectGatt();
        };
        main.postDelayed(linkRetry, 1200);
    }

    /**
     * Reports status 0 (GATT_SUCCESS) to the listener through fail, which also tears the link
     * down.
     */
    public void disconnect() { onMain(() -> fail(BluetoothGatt.GATT_SUCCESS, "disconnect_requested")); }

    /**
     * Unlike disconnect this posts no onDisconnected. It also stops scanning and ends any binding
     * probe.
     */
    public void close() {
        stopScan();
        onMain(() -> {
            bindingProbe = null;   // 结束绑定探测
            cancelInitialization();
            closeGattQuietly();
        });
    }

    private void closeGattQuietly() {
        // Clearing the queue first keeps pending operations from running against the closed GATT.
        // Nulling gatt before disconnect makes session reject any callbacks still arriving from
        // it.
        operations.clear();
        if (readyLink == this) readyLink = null;
        initialBinding = null; rssiRetryAt = 0;
        if (gatt != null) {
            BluetoothGatt old = gatt;
            gatt = null;
            try { old.disconnect(); } catch (Exception ignored) {}
            try { old.close(); } catch (Exception ignored) {}
        }
        connected = false;
        writeChar = null;
        cmdNotifyChar = null;
        fileDataChar = null;
    }

    private void onMain(Runnable r) {
        // Already on the main looper the work runs inline and synchronously; otherwise it is
        // posted.
        if (Looper.myLooper() == main.getLooper()) r.run();
        else main.post(r);
    }

    private void session(BluetoothGatt source, Runnable r) {
        // Callbacks from a GATT object that is no longer current are dropped, which isolates
        // retries and reconnects.
        onMain(() -> { if (source == gatt) r.run(); });
    }

    /**
     * Order matters: record the failure, void timers, close the link, publish the summary, then
     * post onDisconnected. Status is -1 for protocol, service or characteristic problems, -2 for
     * local errors and timeouts, or the stack's GATT status.
     */
    private void fail(int status, String stage) {
        SDKLogger.w("BLE transport stage=" + stage + " status=" + status);
        connectionTrace.fail(stage, status);
        cancelInitialization();
        closeGattQuietly();
        publishDiagnostics();
        bindingProbe = null;   // 结束绑定探测
        EvmeVelSdk.postToMain(() -> {
            EvmeVelCallbacks.ConnectionListener l = connectionListener;
            if (l != null) l.onDisconnected(status);
        });
    }

    // ===== 通知接收 =====
    private void receive(BluetoothGatt source, UUID characteristic, byte[] raw) {
        // Taken before the hop to the main thread, so recordingCommandReceived gets the true
        // arrival time.
        long arrivedAt = android.os.SystemClock.elapsedRealtime();   // 到达时刻
        session(source, () -> {
            if (characteristic.equals(notifyCmdUuid)) {
                notifyCmdCount++;
                // Bytes are fed to the parser even before ready, so its state stays continuous
                // across the switch to ready.
                List<SdkProtocol.Frame> frames = frameParser.feed(raw);   // 指令通道：重组为帧
                // Before ready only binding responses are examined; any other frame is discarded.
                if (!connected) {
                    traceEvent("command_notify bytes=" + raw.length + " frames=" + frames.size());
                    for (SdkProtocol.Frame frame : frames) {
                        // Because && binds tighter than ||, a frame is accepted when cmd is 0x02
                        // and its data is either 16 bytes or a single zero byte.
                        if (frame.cmd != 0x02 || frame.data.length != 16
                                && !(frame.data.length == 1 && frame.data[0] == 0)) {
                            continue;
                        }
                        java.util.function.Consumer<byte[]> probe = bindingProbe;
                        if (probe != null) {
                            // Probe mode closes the link first, then passes on the data and stops
                            // handling the batch.
                            close();
                            probe.accept(frame.data);
                            return;
                        }
                        // A copy is kept for takeInitialBinding, and completing "probe" lets
                        // initialize move on to the MTU request.
                        initialBinding = frame.data.clone();
                        traceEvent("protocol_probe_received");
                        operations.complete("probe", true);
                    }
                    return;
                }
                if (frames.isEmpty()) return;
                NotifyDispatcher d = dispatcher;
                if (d == null) return;
                // The dispatcher chooses which frames are control frames; an empty result ends
                // handling here.
                List<SdkProtocol.Frame> controlFrames = d.takeControlFrames(frames);
                if (controlFrames.isEmpty()) return;
                EvmeVelSdk.postToMain(() -> {
                    // Rechecked on the main thread because the link may have changed after
                    // posting. The settings and recording protocol handlers see frames only while
                    // connected, but the dispatcher always gets them.
                    if (source != gatt || dispatcher == null) return;
                    if (connected) {
                        for (SdkProtocol.Frame frame : controlFrames) {
                            RecordingCardSettingsProtocol.receive(frame);
                            RecordingCardProtocol.recordingCommandReceived(frame, arrivedAt);
                        }
                    }
                    dispatcher.onCommandFrames(controlFrames);
                });
            } else if (characteristic.equals(notifyFileDataUuid)) {
                notifyFileCount++;
                SDKLogger.d("文件通道通知 #" + notifyFileCount + " (" + raw.length + "B)");
                NotifyDispatcher d = dispatcher;
                // File notifications are passed on unframed, one call per notification, on the
                // main thread.
                if (d != null) d.onFileData(raw);   // 文件数据原样下发
            } else if (characteristic.equals(notifyRealtimeUuid)) {
                EvmeVelCallbacks.RealtimeStreamListener rl = config.realtimeListener;
                if (rl == null) return;
                // 有拆分器时交给它，否则按 deviceMode 取内容
                DataModeProbe probe = dataProbe;
                // A DataModeProbe may split one notification into several segments. Without one,
                // SERIAL mode extracts content through FileDataParser and other modes pass the raw
                // bytes.
                byte[][] segments = probe != null
                        ? probe.parse(raw)
                        : new byte[][]{config.deviceMode == DeviceMode.SERIAL
                                ? FileDataParser.SERIAL.toContent(raw) : raw};
                for (byte[] seg : segments) {
                    // Empty or null segments are skipped. Each is posted on its own and delivered
                    // only if the same link is still current and connected.
                    if (seg == null || seg.length == 0) continue;
                    EvmeVelSdk.postToMain(() -> {
                        if (source == gatt && connected) rl.onAudioData(seg);
                    });
                }
            }
        });
    }

    // ===== GATT 初始化：注册通知 → 绑定探测 → MTU =====
    private void initialize(BluetoothGatt gatt) {
        // Runs after discovery: resolve the protocol if needed, look up the characteristics, then
        // queue subscriptions, writes, the probe wait and the MTU request.
        trace("services_discovered");
        // 开启 autoUuidFromProfile 时，按发现到的服务选定 profile 并定案
        if (config.autoUuidFromProfile) {
            java.util.List<java.util.UUID> services = new java.util.ArrayList<>();
            for (BluetoothGattService svc : gatt.getServices()) services.add(svc.getUuid());
            ProtocolProfile p;
            try {
                // An IllegalStateException from the lookup is reported as protocol_ambiguous, and
                // null as protocol_unsupported.
                p = RecordingCardProtocol.profileForServices(config, services);
            } catch (IllegalStateException e) {
                fail(-1, "protocol_ambiguous"); return;
            }
            if (p == null) { fail(-1, "protocol_unsupported"); return; }
            // Applied directly, so the discovered services override any resolution made from the
            // manufacturer ID.
            applyProtocol(p.frameHead, p.protocolVersion, p);
        }
        if (!isProtocolResolved()) { fail(-1, "protocol_unresolved"); return; }
        BluetoothGattService svc = gatt.getService(serviceUuid);
        if (svc == null) { fail(-1, "service_missing"); return; }
        writeChar = svc.getCharacteristic(writeCharUuid);
        cmdNotifyChar = svc.getCharacteristic(notifyCmdUuid);
        fileDataChar = svc.getCharacteristic(notifyFileDataUuid);
        // Requires a write characteristic that supports write-without-response and a
        // command-notify characteristic. File data is needed only outside probe mode.
        if (writeChar == null || cmdNotifyChar == null
                || (fileDataChar == null && bindingProbe == null)
                || (writeChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
            fail(-1, "required_characteristic_missing"); return;
        }
        // The command subscription is required and is queued before any write, so responses to the
        // writes can arrive.
        subscribe(gatt, cmdNotifyChar, true);
        if (bindingProbe != null) {
            // 绑定探测：只写 0x02，收到响应后即关闭
            enqueueWrite(gatt, buildFrame(0x02, new byte[0]), "binding_probe_write");
            return;
        }
        // File data is a required subscription; realtime is optional and skipped when its UUID or
        // characteristic is missing.
        subscribe(gatt, fileDataChar, true);
        if (notifyRealtimeUuid != null) subscribe(gatt, svc.getCharacteristic(notifyRealtimeUuid), false);
        // Command 0x18 with payload 0x00, then an empty 0x02 binding request, queued in that
        // order.
        enqueueWrite(gatt, buildFrame(0x18, new byte[]{0x00}), "phone_type_write");
        enqueueWrite(gatt, buildFrame(0x02, new byte[0]), "binding_probe_write");
        // Sends nothing itself. It waits up to 4 s for receive to complete "probe", completing at
        // once if the response came before it started. Its completion moves on to MTU whether or
        // not a response arrived.
        operations.add("probe", true, 4000, () -> {
            trace("protocol_probe");
            if (initialBinding != null) operations.complete("probe", true);
            return true;
        },
                (probeOk, probeReason) -> {
                    // A non-required MTU request with a 1 s limit. Its completion marks the link
                    // ready on any outcome, so failure keeps the 23-byte MTU.
                    operations.add("mtu", false, 1000, () -> {
                        trace("mtu_request");
                        return gatt.requestMtu(config.mtuRequest);
                    }, (success, reason) -> {
                        trace("mtu_" + reason);
                        // Ready: set the flag, publish readyLink and cancel the 23 s timeout
                        // before telling the listener.
                        connected = true;
                        readyLink = this;
                        cancelInitialization();
                        trace("protocol_ready");
                        EvmeVelSdk.postToMain(() -> {
                            if (gatt == this.gatt && connected) {
                                EvmeVelCallbacks.ConnectionListener l = connectionListener;
                                if (l != null) l.onConnected();
                            }
                        });
                        // 就绪 5 秒后尽力请求 2M PHY；Wi‑Fi 移交中不请求
                        main.postDelayed(() -> {
                            if (gatt == this.gatt && connected && !wifiHandoff) operations.add("phy", false, 1000,
                                    () -> {
                                        if (!adapter.isLe2MPhySupported()) return false;
                                        gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK,
                                                BluetoothDevice.PHY_LE_2M_MASK,
                                                BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                                        return true;
                                    },
                                    (phyOk, phyReason) -> SDKLogger.d("BLE phy " + phyReason));
                        }, 5000);
                    });
                });
    }

    // ===== 注册通知（向 CCCD 写 ENABLE_NOTIFICATION_VALUE）=====
    private void subscribe(BluetoothGatt gatt, BluetoothGattCharacteristic ch, boolean required) {
        // A missing characteristic fails the connection only when the subscription is required.
        if (ch == null) {
            if (required) fail(-1, "notification_characteristic_missing");
            return;
        }
        BluetoothGattDescriptor d = ch.getDescriptor(SdkConstants.CCCD_UUID);
        final String key = "notify:" + ch.getUuid();
        operations.add(key, required, 4000, () -> {
            trace(key);
            // Returns false, failing the queue entry, when there is no CCCD, no notify property,
            // or the local enable is refused.
            if (d == null
                    || (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                    || !gatt.setCharacteristicNotification(ch, true)) {
                return false;
            }
            // Android 13+ returns a status code, while older releases set the descriptor value and
            // return a boolean.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                return gatt.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        == BluetoothStatusCodes.SUCCESS;
            }
            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(d);
        }, (success, reason) -> trace(key + ":" + reason));
    }

    // ===== 协议帧编码 =====
    private byte[] buildFrame(int cmdId, byte[] load) {
        // Throws before resolution, so sendCommand can throw IllegalStateException as well.
        if (!isProtocolResolved()) throw new IllegalStateException("Protocol not resolved");
        int word = ((frameHead0 & 0xFF) << 8) | (frameHead1 & 0xFF);
        return SdkProtocol.buildFrame(frameHead0, frameHead1, (byte) protocolVersion, cmdId,
                RecordingCardProtocol.commandData(word, cmdId, load));
    }

    // ===== 发指令（写指令通道）=====
    public void sendCommand(int cmd, byte[] load) {
        // Command 0x1B switches Wi‑Fi handoff: a nonzero first payload byte sets it and zero
        // clears it. While set, RSSI reads and the PHY request are skipped.
        if (cmd == 0x1B && load != null && load.length > 0) wifiHandoff = load[0] != 0;
        final byte[] frame = buildFrame(cmd, load);
        // The whole frame must fit one write: with MTU 23 anything over 20 bytes throws, and with
        // MTU 247 the limit is 244.
        if (frame.length > negotiatedMtu - 3) {
            throw new IllegalArgumentException("BLE packet=" + frame.length
                    + " exceeds negotiated MTU=" + negotiatedMtu);
        }
        // The link is captured now, so if it is replaced before the main thread runs, session
        // drops the write.
        BluetoothGatt source = gatt;
        session(source, () -> {
            // Before ready or after the link ends, the command is dropped without notice.
            if (connected) enqueueWrite(source, frame, "command_write:0x" + Integer.toHexString(cmd));
        });
    }

    private void enqueueWrite(BluetoothGatt source, byte[] value, String stage) {
        // The characteristic is read at enqueue time, and its UUID forms the "write:<uuid>" key
        // that onCharacteristicWrite completes.
        BluetoothGattCharacteristic ch = writeChar;
        operations.add("write:" + ch.getUuid(), true, 4000, () -> {
            trace(stage);
            // Rechecked when the entry starts, because the link or MTU may have changed while it
            // waited in the queue.
            if (source != gatt || value.length > negotiatedMtu - 3) return false;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                return source.writeCharacteristic(ch, value,
                        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                        == BluetoothStatusCodes.SUCCESS;
            }
            // Older releases carry the value and write type on the characteristic object itself.
            ch.setValue(value);
            ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            return source.writeCharacteristic(ch);
        }, (success, reason) -> {});
    }

}
