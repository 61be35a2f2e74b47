/*
 * Acts as the single entry point to a BLE pen device: it scans and connects through SdkBleClient,
 * sends command frames, and downloads recordings either over BLE (BleDownload) or through the
 * device's own Wi-Fi hotspot (WifiSession). Replies are matched to callbacks by command id in the
 * pending map, and a one-second watchdog on the main handler times them out. Incoming traffic
 * arrives through NotifyDispatcher in two steps. takeControlFrames first lets an active BLE
 * download take 0x0B/0x0C frames, then onCommandFrames routes what is left, while onFileData feeds
 * raw file payloads to the BLE download. init must run before get; release stops the watchdog and
 * reconnect loops and clears the singleton.
 */
package com.evmevel.sdk;

import android.content.Context;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * AI 智能笔 BLE SDK 门面：扫描 / 连接、设备命令、BLE 与 Wi-Fi 文件下载。
 *
 * <p>命令 / 下载回调都经 {@link #postToMain(Runnable)} 派发（优先 {@code config.callbackExecutor}，否则主线程）。</p>
 */
public final class EvmeVelSdk implements SdkBleClient.NotifyDispatcher {

  // ==================== 录音分段档位 ====================
  public static final int SEGMENT_30MIN = 0;
  /**
   * These are the byte values setSegmentMinutes sends in command 22; that method rejects anything
   * outside 0 to 3.
   */
  public static final int SEGMENT_1H = 1;
  public static final int SEGMENT_2H = 2;
  public static final int SEGMENT_3H = 3;

  // ==================== 单例 ====================
  private static volatile EvmeVelSdk instance;

  /**
   * Runs the watchdog loop, retry and reconnect timers, and callback delivery when no
   * callbackExecutor is configured.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  /**
   * The first call wins: later calls return the existing instance and ignore their config. After
   * release clears the instance, the next call builds a fresh one.
   */
  public static synchronized EvmeVelSdk init(Context ctx, EvmeVelSdkConfig config) {
    if (instance == null) instance = new EvmeVelSdk(ctx, config);
    return instance;
  }

  /**
   * Throws both before init and after release, because release sets instance back to null.
   */
  public static EvmeVelSdk get() {
    if (instance == null) throw new IllegalStateException(EvmeVelError.NOT_INITIALIZED.defaultMessage);
    return instance;
  }

  /**
   * 派发回调任务 — 优先通过 {@code config.callbackExecutor} 投递；
   * 未配置则回退到主线程 Looper。
   */
  static void postToMain(Runnable r) {
    // Reads the volatile field once, so a concurrent release cannot null it between the check and
    // the use.
    EvmeVelSdk inst = instance;
    if (inst != null && inst.callbackExecutor != null) {
      inst.callbackExecutor.execute(r);
    } else {
      // 尚未 init 时临时建主线程 Handler
      (inst != null ? inst.main : new Handler(Looper.getMainLooper())).post(r);
    }
  }

  // ==================== 成员 ====================
  private final Context context;
  private final EvmeVelSdkConfig config;
  /** 回调执行器（{@code EvmeVelSdkConfig.callbackExecutor}）；null 时回退主 Looper。 */
  private final Executor callbackExecutor;
  /**
   * Owns the GATT link. It calls back into this class for frames and file data, and it holds the
   * current DataModeProbe.
   */
  private final SdkBleClient ble;
  /** 等待应答的命令，按 cmd 索引。 */
  private final Map<Integer, PendingCmd> pending = new HashMap<>();
  /**
   * Both download paths write their output files here, named by productName.
   */
  private final File downloadDir;

  private WifiManager.WifiLock wifiLock; // Wi-Fi 传输期间持有
  private volatile String cachedSsid, cachedPass; // 0x1F 上报的热点凭证
  /**
   * Written only while holding the SDK monitor (downloadViaBle and BleDownload.cleanup).
   * onFileData reads it without the lock; activeDownload reads it with the lock.
   */
  private BleDownload bleDownload; // 同一时间最多 1 个
  private WifiSession wifiSession; // 同一时间最多 1 个
  private volatile DataModeProbe modeProbe; // 每次 onConnected 重建
  private volatile boolean released; // release() 后停止自动重连
  /** 最近一次 connect 的 MAC；供断链后自动 reconnect 用。null = 从未调用 connect。 */
  private volatile String lastBleAddress;
  /** 重连中标志；防短时间重复触发 + 跟 released 同步 reset。 */
  private volatile boolean bleReconnecting;
  /** 设备录音编码：0x05 查到后缓存到这里；未查过 = UNKNOWN。 */
  private volatile AudioCodec deviceCodec = AudioCodec.UNKNOWN;
  /** 最近一次 {@code getDeviceInfo} 成功后的那份响应；未查过 / 新连接后 = null。 */
  private volatile EvmeVelDeviceInfo lastDeviceInfo;

  /**
   * Wires this object in as the BLE dispatcher before any connection can deliver frames, then
   * starts the watchdog loop.
   */
  private EvmeVelSdk(Context ctx, EvmeVelSdkConfig config) {
    // Keeps the application context so the long-lived singleton does not hold on to an Activity.
    this.context = ctx.getApplicationContext();
    this.config = config;
    this.callbackExecutor = config.callbackExecutor;

    SDKLogger.setLevel(config.logLevel);
    // 启动时说明 Wi-Fi 是否被禁用
    SDKLogger.i("".concat(config.wifiEnabled
        ? ""
        : "**\u5df2\u7981\u7528**\uff08config.wifiEnabled=false\uff09\u21d2 \u4e0d\u67e5\u80fd\u529b\u3001\u4e0d\u53d1 0x1B\uff0cdownloadAuto \u4e00\u5f8b\u8d70 BLE\uff0cdownloadViaWifi \u76f4\u63a5\u56de WIFI_DISABLED"));

    ble = new SdkBleClient(this.context, config);
    ble.setNotifyDispatcher(this); // 命令帧与文件数据回到本类分发
    // This probe only covers time before the first connection; onConnected replaces it on every
    // new link.
    modeProbe = new DataModeProbe(config.deviceMode);
    ble.setDataProbe(modeProbe);

    downloadDir = new File(this.context.getExternalFilesDir(null), "evmevel_downloads");
    if (!downloadDir.exists()) downloadDir.mkdirs();

    // The first watchdog tick runs after 1 s, and each tick schedules the next until released is
    // set.
    main.postDelayed(this::watchdog, 1000);
  }

  // ==================== 看门狗 / 命令超时 ====================

  private void watchdog() {
    // Expired ids are collected first and removed afterwards, because removing from the map while
    // iterating entrySet would throw ConcurrentModificationException.
    synchronized (pending) {
      long now = System.currentTimeMillis();
      List<Integer> expired = null;
      for (Map.Entry<Integer, PendingCmd> e : pending.entrySet()) {
        // Deadlines are absolute. With a 5000 ms timeout registered at t=10000, the entry expires
        // on the first tick after t=15000, so a timeout can fire up to about one tick late.
        if (now > e.getValue().deadlineMs) {
          if (expired == null)
            expired = new ArrayList<Integer>();
          expired.add(e.getKey());
        }
      }
      if (expired != null) {
        for (final Integer id : expired) {
          final PendingCmd p = pending.remove(id);
          // The entry is removed before dispatch, so a late reply finds nothing and is only
          // logged. A streaming entry reports through its timeoutAction; a plain command reports
          // COMMAND_TIMEOUT through its callback.
          postToMain(() -> {
            if (p.timeoutAction != null)
              p.timeoutAction.run();
            else if (p.cb != null)
              p.cb.onError(EvmeVelError.COMMAND_TIMEOUT,
                  "" + String.format("", id) + "");
          });
        }
      }
    }
    // After release the loop stops for good; a new instance starts its own loop.
    if (!released)
      main.postDelayed(this::watchdog, 1000);
  }

  // ==================== 扫描 / 连接 ====================

  /**
   * 设扫描回调。若 {@link EvmeVelSdkConfig#profiles} 非空且协议尚未确定，按广播里的厂商 ID
   * 匹配 profile 并注入到 BLE 层；匹配不到只记一行 WARN。
   */
  public void setScanListener(final EvmeVelCallbacks.ScanListener listener) {
    // A null listener clears the BLE client's scan callback.
    if (listener == null) {
      ble.setScanListener(null);
      return;
    }
    ble.setScanListener(device -> {
      // Matching happens only while profiles are configured and no protocol is resolved yet. The
      // first advertisement that matches fixes the protocol, and later devices are not re-matched.
      if (!config.profiles.isEmpty() && !ble.isProtocolResolved()) {
        ProtocolProfile matched = matchProfile(device.manufacturerId);
        if (matched != null) {
          ble.resolveProtocol(matched.frameHead, matched.protocolVersion, matched);
        } else {
          SDKLogger.w("\u81ea\u52a8\u8bc6\u522b\u5931\u8d25\uff1a\u8bbe\u5907 \"" + device.name + "" +
              (device.manufacturerId >= 0
                  ? ("" + String.format(Locale.US, "", device.manufacturerId))
                  : "\uff08\u5e7f\u64ad\u91cc\u6ca1\u6709\u5382\u5546\u6570\u636e\uff09") +
              " \u672a\u5728 config.profiles \u91cc\u767b\u8bb0 \u2014\u2014 \u8bf7\u7528 profile(...) \u8865\u4e0a");
        }
      }
      // The app is told about every device, whether or not a profile matched.
      listener.onFound(device);
    });
  }

  /** 按 mfrId 在 config.profiles 里找匹配。返回 null = 无匹配。 */
  private ProtocolProfile matchProfile(int mfrId) {
    // A negative id means the advertisement carried no manufacturer data. Otherwise the first
    // profile in list order with an equal id wins.
    if (mfrId < 0) return null;
    for (ProtocolProfile p : config.profiles) {
      if (p.manufacturerId == mfrId) return p;
    }
    return null;
  }

  /** 当前激活的品牌协议帧头。 */
  public byte[] resolvedFrameHead() { return ble.resolvedFrameHead(); }

  /** 当前协议版本。 */
  public int resolvedProtocolVersion() { return ble.resolvedProtocolVersion(); }

  /** 当前激活的 UUID 基值。 */
  public int resolvedUuidBase() { return ble.resolvedUuidBase(); }

  /** 当前判定出的发包模式；尚未判定 = null。 */
  public DeviceMode resolvedDeviceMode() {
    // The probe's parser stays null until enough data has arrived to decide. The SERIAL parser
    // maps to SERIAL, and any other parser is reported as RAW.
    DataModeProbe p = modeProbe;
    if (p == null) return null;
    FileDataParser par = p.parser();
    if (par == null) return null;
    return par == FileDataParser.SERIAL
        ? DeviceMode.SERIAL
        : DeviceMode.RAW;
  }

  public boolean startScan() {
    return ble.startScan();
  }

  public void stopScan() {
    ble.stopScan();
  }

  public void setConnectionListener(final EvmeVelCallbacks.ConnectionListener l) {
    // Each call replaces the earlier wrapper. The wrapper resets the probe and sends the phone
    // type even when l is null.
    ble.setConnectionListener(new EvmeVelCallbacks.ConnectionListener() {
      @Override
      public void onConnected() {
        // 每次新连接都重新判定发包模式
        modeProbe = new DataModeProbe(config.deviceMode);
        // A new probe per link means a mode decided for one device never carries over to the next.
        ble.setDataProbe(modeProbe);
        SDKLogger.i("\u53d1\u5305\u6a21\u5f0f\u5f85\u5224\u5b9a (config=" + (config.deviceMode) + ")"
            + ((config.deviceMode) == DeviceMode.AUTO
            ? ""
            : ""));
        // Sent with no callback, so it is never placed in pending and cannot time out; the app's
        // onConnected fires right after it.
        sendPhoneType(false);
        if (l != null)
          l.onConnected();
      }

      @Override
      public void onDisconnected(int status) {
        if (l != null)
          l.onDisconnected(status);
      }
    });
  }

  /**
   * 连接指定 MAC。同时记录 {@link #lastBleAddress}，供 Wi-Fi 传输后自动 reconnect 用。
   */
  public void connect(String address) {
    lastDeviceInfo = null; // 新连接 = 之前设备的 0x05 应作废
    lastBleAddress = address; // 记录 MAC，供 scheduleBleReconnect 用
    ble.connect(address);
  }

  public void disconnect() {
    ble.disconnect();
  }

  public boolean isConnected() {
    return ble.isConnected();
  }

  // ==================== 通用下行命令 ====================

  /** 内部 = 发命令 + 注册回调；callback 自动 post 到主线程。 */
  void sendCommand(final int cmdId, byte[] data, final EvmeVelCallbacks.CommandCallback callback) {
    // When disconnected, the error is posted asynchronously; with a null callback the call does
    // nothing.
    if (!ble.isConnected()) {
      if (callback != null)
        postToMain(() -> callback.onError(EvmeVelError.BLE_NOT_CONNECTED, ""));
      return;
    }
    if (callback != null) {
      // Returning false makes onCommandFrames remove the entry after the first reply frame.
      FrameHandler oneShot = frame -> { // 首帧就关 ⇒ one-shot
        postToMain(() -> callback.onSuccess(frame.data));
        return false;
      };
      synchronized (pending) {
        // Keyed by cmdId: a second request for the same command before the reply replaces the
        // first entry, and the replaced callback then never fires.
        pending.put(cmdId, new PendingCmd(callback, oneShot, null, config.commandTimeoutMs));
      }
    }
    // The entry is registered before the frame goes out, so even a very fast reply finds its
    // handler.
    ble.sendCommand(cmdId, data);
  }

  /** 内部 = 同 cmd 多帧流式接收（如 0x0A 文件列表）。 */
  void sendStreaming(int cmdId, byte[] data, FrameHandler handler, Runnable timeoutAction) {
    // When disconnected, the timeoutAction doubles as the failure report.
    if (!ble.isConnected()) {
      if (timeoutAction != null)
        postToMain(timeoutAction);
      return;
    }
    synchronized (pending) {
      // The deadline is fixed when the request is sent and is not extended per frame, so the whole
      // stream must finish within commandTimeoutMs.
      pending.put(cmdId, new PendingCmd(null, handler, timeoutAction, config.commandTimeoutMs));
    }
    ble.sendCommand(cmdId, data);
  }

  // ==================== SdkBleClient.NotifyDispatcher 实现 ====================

  @Override
  public List<SdkProtocol.Frame> takeControlFrames(List<SdkProtocol.Frame> f) {
    // 下载进行中时 0x0B/0x0C 由下载会话消费，其余帧留给 onCommandFrames
    BleDownload d = activeDownload();
    // With no download running, every frame goes on to onCommandFrames.
    if (d == null) return f; // 无下载进行中，原样返回省拷贝
    // Frames the download does not consume keep their order for onCommandFrames.
    List<SdkProtocol.Frame> rest = new ArrayList<>(f.size());
    for (SdkProtocol.Frame frame : f) {
      if (!d.handleFrame(frame)) rest.add(frame);
    }
    return rest;
  }

  /**
   * Uses the SDK monitor, the same lock that downloadViaBle and cleanup hold when writing
   * bleDownload.
   */
  private synchronized BleDownload activeDownload() { return bleDownload; }

  @Override
  public void onCommandFrames(List<SdkProtocol.Frame> frames) {
    for (SdkProtocol.Frame f : frames) {
      // Hotspot credentials are cached here for WifiSession.connectHotspot and do not reach
      // pending.
      if (f.cmd == 31) { // 0x1F 热点凭证
        parseWifiCreds(f.data);
        continue;
      }
      // 0x0F 设备主动状态上报：只记日志，不解析 payload
      if (f.cmd == 15) {
        SDKLogger.d("\u8bbe\u5907\u72b6\u6001\u4e0a\u62a5(0x0F) status=0x" +
            String.format("", f.status));
        continue;
      }
      // 路由优先级：① Wi-Fi 传输会话 ② 普通 pending 关联
      WifiSession sess = this.wifiSession;
      // handleBleFrame currently returns false, so every frame goes on to the pending lookup.
      if (sess != null && sess.handleBleFrame(f))
        continue;

      PendingCmd p;
      synchronized (pending) {
        p = pending.get(f.cmd);
      }
      if (p != null) {
        // The handler runs on whichever thread delivered the frames; handlers post their own app
        // callbacks through postToMain.
        boolean more = p.handler.onFrame(f);
        if (!more) {
          synchronized (pending) {
            // The identity check keeps a newer request for the same cmd, registered while the
            // handler ran, from being removed.
            if (pending.get(f.cmd) == p)
              pending.remove(f.cmd);
          }
        }
      } else {
        SDKLogger.d("\u65e0\u5339\u914d\u8bf7\u6c42\u7684\u547d\u4ee4\u5e27: cmd=0x" +
            String.format("", f.cmd) + " status=0x" + String.format("", f.status));
      }
    }
  }

  @Override
  public void onFileData(byte[] payload) {
    // Payloads that arrive while no BLE download exists are dropped.
    BleDownload d = bleDownload;
    if (d != null)
      d.onFilePayload(payload);
  }

  private void parseWifiCreds(byte[] d) {
    // SSID 取前 10 字节，密码取其后 8 字节，均以 0 结尾
    cachedSsid = asciiZ(d, 0, 10);
    cachedPass = asciiZ(d, 10, 8);
    SDKLogger.i(
        "" + cachedSsid + "] len=" + cachedSsid.length() + " PASS=" +
            (cachedPass.isEmpty() ? "" : cachedPass.length() + ""));
  }

  private static String asciiZ(byte[] d, int off, int len) {
    StringBuilder s = new StringBuilder();
    // Stops at the field length, the array end or the first zero byte, whichever comes first.
    for (int i = off; i < off + len && i < d.length; i++) {
      if (d[i] == 0) break;
      // Each byte is mapped straight to a char in the range 0 to 255, so non-ASCII bytes come out
      // as Latin-1 characters.
      s.append((char) (d[i] & 0xff));
    }
    return s.toString();
  }

  // ==================== 设备 info / SN / 绑定 ====================

  /** 0x18 告知设备手机类型；连接成功后自动发送一次。 */
  public void sendPhoneType(boolean ios) {
    // Called automatically from onConnected; it is fire-and-forget because the callback is null.
    sendCommand(24, SdkProtocol.buildPhoneType(ios), null);
  }

  public void getSn(final EvmeVelCallbacks.CommandCallback cb) {
    sendCommand(1, new byte[0], cb);
  }

  public void getBindInfo(final EvmeVelCallbacks.CommandCallback cb) {
    sendCommand(2, new byte[0], cb);
  }

  public void bind(byte[] bindData, final EvmeVelCallbacks.CommandCallback cb) {
    sendCommand(3, SdkProtocol.buildBind(bindData), cb);
  }

  public void unbind() {
    // Sent straight through the BLE client, so no pending entry and no timeout.
    ble.sendCommand(3, SdkProtocol.buildUnbind()); // 无回调
  }

  public void setTime(Calendar cal, final EvmeVelCallbacks.CommandCallback cb) {
    // A null Calendar means the phone's current local time.
    if (cal == null)
      cal = Calendar.getInstance();
    sendCommand(4, SdkProtocol.buildSetTime(cal), cb);
  }

  /**
   * 取设备详细信息（0x05）。成功后缓存到 {@link #lastDeviceInfo()}，并按 {@code recFormat}
   * 更新 {@link #deviceAudioCodec()}。
   */
  public void getDeviceInfo(final EvmeVelCallbacks.DeviceInfoCallback cb) {
    // With no callback, nothing is sent at all.
    if (cb == null)
      return;
    sendCommand(5, new byte[0], new EvmeVelCallbacks.CommandCallback() {
      @Override
      public void onSuccess(byte[] data) {
        EvmeVelDeviceInfo info = SdkProtocol.parseDeviceInfo(data);
        // Cached before the codec check, so downloadAuto and downloadViaWifi see the capability
        // even when the codec is unknown.
        lastDeviceInfo = info; // 缓存，供 downloadAuto / downloadViaWifi 守卫判断
        AudioCodec codec = AudioCodec.fromRecFormat(info.recFormat);
        // An unknown recFormat leaves any previously cached codec in place.
        if (codec != AudioCodec.UNKNOWN) {
          deviceCodec = codec;
          SDKLogger.i("" + codec + "\uff08recFormat=" + info.recFormat + "");
        } else {
          SDKLogger.w("" + info.recFormat + "\uff0c\u4ec5 0=MP3 1=OPUS 2=NAV \u6709\u5b9a\u4e49\uff09");
        }
        logDeviceCapabilities(info);
        // Runs on the callback thread, because sendCommand already posted onSuccess there.
        cb.onResult(info);
      }

      @Override
      public void onError(EvmeVelError e, String m) {
        cb.onError(e, m);
      }
    });
  }

  /** 当前已查到的设备录音编码；未查过 = {@link AudioCodec#UNKNOWN}。 */
  public AudioCodec deviceAudioCodec() {
    return deviceCodec;
  }

  /** 最近一次 {@link #getDeviceInfo} 成功后的那份响应；未查 = null。 */
  public EvmeVelDeviceInfo lastDeviceInfo() {
    return lastDeviceInfo;
  }

  /** 把 0x05 里 Wi-Fi 能力与 USB 状态写到日志。 */
  private static void logDeviceCapabilities(EvmeVelDeviceInfo info) {
    // A value of 0 is the same value downloadAuto and downloadViaWifi treat as "no Wi-Fi".
    switch (info.wifiCapability) {
      case 0:
        SDKLogger.w("");
        break;
      case 1:
        SDKLogger.i("" +
            wifiModuleName(info.wifiModule) + "");
        break;
      default:
        SDKLogger.i(
            "");
        break;
    }
    // 设备连着 USB 时存储卡可能被主机占用，文件列表 / 下载会取不到数据
    if (info.usbConnected) {
      SDKLogger.w("\u8be5\u8bbe\u5907\u5f53\u524d\u5df2\u8fde\u63a5 USB\uff080x05[43]=1\uff09\u2014\u2014 \u82e5\u5df2\u8fdb\u5165 U \u76d8/\u8bfb\u5361\u5668\u6a21\u5f0f\uff0c\u5b58\u50a8\u5361\u53ef\u80fd\u88ab\u4e3b\u673a\u5360\u7528\uff0c\u6587\u4ef6\u5217\u8868\u6216\u4e0b\u8f7d\u4f1a\u53d6\u4e0d\u5230\u6570\u636e\uff1b\u8bf7\u5148\u62d4\u6389 USB \u518d\u4f20\u6587\u4ef6");
    }
  }

  private static String wifiModuleName(int m) {
    switch (m) {
      case 0:
        return "";
      case 1:
        return "";
      case 2:
        return "";
      default:
        return "";
    }
  }

  // ==================== 录音 / 噪音 / 分段 ====================

  public void startRecord(final EvmeVelCallbacks.CommandCallback cb) {
    sendCommand(6, new byte[0], cb);
  }

  public void stopRecord(final EvmeVelCallbacks.CommandCallback cb) {
    sendCommand(7, new byte[0], cb);
  }

  public void pauseRecord(final EvmeVelCallbacks.CommandCallback cb) {
    sendCommand(8, new byte[0], cb);
  }

  public void resumeRecord(final EvmeVelCallbacks.CommandCallback cb) {
    sendCommand(9, new byte[0], cb);
  }

  public void getRecordInfo(final EvmeVelCallbacks.CommandCallback cb) {
    sendCommand(21, new byte[0], cb);
  }

  public boolean setNoiseLevel(int level) {
    try {
      // The builder throws IllegalArgumentException for a level it rejects. True means only that
      // the frame was handed to the BLE client; no reply is awaited.
      ble.sendCommand(23, SdkProtocol.buildSetNoise(level));
      return true;
    } catch (IllegalArgumentException e) {
      SDKLogger.e("setNoiseLevel \u62d2\u7edd: " + e.getMessage());
      return false;
    }
  }

  // ==================== 设备控制 ====================

  public void formatDevice(final EvmeVelCallbacks.CommandCallback cb) {
    sendCommand(16, new byte[0], cb);
  }

  public void factoryReset(final EvmeVelCallbacks.CommandCallback cb) {
    sendCommand(18, new byte[0], cb);
  }

  public void setIndicatorLight(boolean on, final EvmeVelCallbacks.CommandCallback cb) {
    // On/off settings use a single payload byte, 1 for on and 0 for off.
    sendCommand(17, new byte[] { (byte) (on ? 1 : 0) }, cb);
  }

  public void setUsbCopy(boolean on, final EvmeVelCallbacks.CommandCallback cb) {
    sendCommand(19, new byte[] { (byte) (on ? 1 : 0) }, cb);
  }

  public void setVoiceControl(boolean on, final EvmeVelCallbacks.CommandCallback cb) {
    sendCommand(20, new byte[] { (byte) (on ? 1 : 0) }, cb);
  }

  public void setScreenAlwaysOn(boolean on, final EvmeVelCallbacks.CommandCallback cb) {
    sendCommand(26, new byte[] { (byte) (on ? 1 : 0) }, cb);
  }

  public void setSegmentMinutes(int segment, final EvmeVelCallbacks.CommandCallback cb) {
    // Unlike most other errors here, this one is delivered synchronously on the caller's thread.
    if (segment < 0 || segment > 3) {
      if (cb != null)
        cb.onError(EvmeVelError.INVALID_ARGUMENT, "segment \u4ec5\u652f\u6301 0~3");
      return;
    }
    sendCommand(22, new byte[] { (byte) segment }, cb);
  }

  // ==================== 文件列表 / 删除 ====================

  public void getFileList(final EvmeVelCallbacks.FileListCallback cb) {
    if (cb == null)
      return;
    // Filled by successive frames of the same command and handed over whole when the terminator
    // arrives.
    final List<EvmeVelFileEntry> result = new ArrayList<EvmeVelFileEntry>();
    sendStreaming(10, new byte[0], frame -> {
      // 单字节 0x02 ⇒ 文件列表结束
      if (frame.data.length == 1 && (frame.data[0] & 0xff) == 0x02) {
        postToMain(() -> cb.onResult(result));
        return false;
      }
      EvmeVelFileEntry e = SdkProtocol.parseFileEntry(frame.data);
      // Frames that parseFileEntry cannot read are skipped without failing the listing.
      if (e != null)
        result.add(e);
      return true;
    }, () -> postToMain(() -> cb.onError(EvmeVelError.COMMAND_TIMEOUT, "")));
  }

  public void deleteFile(String fileName, final EvmeVelCallbacks.CommandCallback cb) {
    try {
      // The builder rejects bad names with IllegalArgumentException, which is reported as
      // FILENAME_INVALID.
      sendCommand(13, SdkProtocol.buildDeleteFile(fileName), cb);
    } catch (IllegalArgumentException e) {
      if (cb != null)
        postToMain(() -> cb.onError(EvmeVelError.FILENAME_INVALID, e.getMessage()));
    }
  }

  // ==================== 下载 ====================

  /** 产物文件名 = 原名 + (PASSTHROUGH 时 .strip) + (FRESH 续传时 .seekN) + 扩展名。 */
  private String productName(String fileName, DownloadOptions options, long seek) {
    String ext;
    if (options.audioFormat == AudioFormat.PASSTHROUGH) {
      // An explicit sourceCodec in the options takes priority over the codec cached from 0x05.
      AudioCodec codec = options.sourceCodec != AudioCodec.UNKNOWN ? options.sourceCodec : deviceCodec;
      ext = codec != AudioCodec.UNKNOWN ? codec.fileExtension : AudioFormat.PASSTHROUGH.defaultExtension;
      if (codec == AudioCodec.UNKNOWN) {
        SDKLogger.w("PASSTHROUGH \u7684\u6e90\u7f16\u7801\u672a\u77e5\uff0c\u4ea7\u7269\u7528 "
            + AudioFormat.PASSTHROUGH.defaultExtension
            + " \u6269\u5c55\u540d\u3002\u5efa\u8bae\u5148 getDeviceInfo() \u6216\u5728 DownloadOptions \u91cc\u663e\u5f0f sourceCodec(...)");
      }
    } else {
      ext = options.audioFormat.defaultExtension;
    }
    boolean seeked = seek > 0 && options.seekMode == DownloadOptions.SeekMode.FRESH;
    String strip = options.audioFormat == AudioFormat.PASSTHROUGH ? ".strip" : "";
    // For example, name "A" with PASSTHROUGH, seek 4096 and FRESH gives "A.strip.seek4096" plus
    // the extension; a non-PASSTHROUGH format at seek 0 gives "A" plus its default extension.
    return fileName + strip + (seeked ? ".seek" + seek : "") + ext;
  }

  /**
   * 经 BLE 下载文件。
   *
   * @param fileName   设备上的文件名
   * @param offset     从设备文件的该偏移开始下载
   * @param options    下载选项（null = {@link DownloadOptions#DEFAULT}）
   * @param listener   下载回调；已有 BLE 下载或文件名非法时直接回 onError
   */
  public synchronized void downloadViaBle(String fileName, long offset,
      DownloadOptions options, EvmeVelCallbacks.DownloadListener listener) {
    // These rejections call the listener synchronously, so listener must be non-null.
    if (bleDownload != null) {
      listener.onError(EvmeVelError.DEVICE_BUSY, "\u5df2\u6709 BLE \u4e0b\u8f7d\u5728\u8dd1");
      return;
    }
    if (!SdkConstants.isValidFileName(fileName)) {
      listener.onError(EvmeVelError.FILENAME_INVALID, fileName);
      return;
    }
    // Created and started while holding the SDK monitor, so two concurrent calls cannot both pass
    // the null check.
    bleDownload = new BleDownload(fileName, offset,
        options == null ? DownloadOptions.DEFAULT : options, listener);
    bleDownload.start();
  }

  /** 暂停当前 BLE 下载（已收数据保留到本地） */
  public void pauseDownload() {
    // Only BLE downloads can pause here; a Wi-Fi session pauses only when its TCP link drops.
    BleDownload d = activeDownload();
    if (d != null)
      d.userPause();
  }

  /**
   * <b>中止下载</b>：优先中止 BLE 下载，没有则中止 Wi-Fi 会话。
   */
  public void abortDownload() {
    BleDownload d = activeDownload();
    WifiSession w = wifiSession;
    // When both kinds are running, only the BLE download is aborted.
    if (d != null) {
      d.abort();
    } else if (w != null) {
      w.abort();
    }
  }

  /**
   * 当前是否有 BLE 下载进行中。
   * <p><b>Wi-Fi 会话不算</b>。</p>
   */
  public synchronized boolean isDownloading() {
    return bleDownload != null;
  }

  /**
   * 经设备热点 Wi-Fi 下载文件：0x1B 开热点 → 连热点 → TCP 取文件列表与数据 → 关 TCP 并自动重连 BLE。
   * 已有 Wi-Fi 会话 / 文件名非法 / Wi-Fi 被禁用 / 设备不支持 Wi-Fi 时直接回 onError。
   */
  public synchronized void downloadViaWifi(String fileName, long offset,
      DownloadOptions options, EvmeVelCallbacks.DownloadListener listener,
      EvmeVelCallbacks.WifiSessionListener wifiListener) {
    if (wifiSession != null) {
      listener.onError(EvmeVelError.WIFI_SESSION_BUSY, "");
      return;
    }
    if (!SdkConstants.isValidFileName(fileName)) {
      listener.onError(EvmeVelError.FILENAME_INVALID, fileName);
      return;
    }
    if (!config.wifiEnabled) {
      SDKLogger.w("\u62d2\u7edd WiFi \u5feb\u4f20\uff1aconfig.wifiEnabled=false\uff08\u5ba2\u6237\u58f0\u660e\u4e0d\u4f7f\u7528 WiFi\uff09");
      listener.onError(EvmeVelError.WIFI_DISABLED,
          EvmeVelError.WIFI_DISABLED.defaultMessage + "");
      return;
    }
    // 已读 0x05 且 wifiCapability=0 ⇒ 不发 0x1B
    EvmeVelDeviceInfo info = lastDeviceInfo;
    // A null info means 0x05 has not been read yet; WifiSession.start reads it before opening the
    // hotspot.
    if (info != null && info.wifiCapability == 0) {
      SDKLogger.e("");
      listener.onError(EvmeVelError.WIFI_UNSUPPORTED, EvmeVelError.WIFI_UNSUPPORTED.defaultMessage + "");
      return;
    }

    // The session clears this field through cleanup on completion, pause or failure, which frees
    // the slot for the next call.
    wifiSession = new WifiSession(fileName, offset,
        options == null ? DownloadOptions.DEFAULT : options, listener, wifiListener);
    wifiSession.start();
  }

  /**
   * <b>自动下载</b>：选 BLE / Wi-Fi。
   * <ul>
   * <li>wifiEnabled=false → 走 BLE</li>
   * <li>{@code wifiCapability=0}（不支持 Wi-Fi）→ 走 BLE</li>
   * <li>{@code totalSize < 60KB} → 走 BLE</li>
   * <li>其它 → Wi-Fi</li>
   * </ul>
   *
   * @param wifiListener nullable；走 BLE 时忽略此参
   */
  public void downloadAuto(String fileName, long totalSize, long offset, DownloadOptions options,
      EvmeVelCallbacks.DownloadListener listener, EvmeVelCallbacks.WifiSessionListener wifiListener) {
    if (!config.wifiEnabled) {
      SDKLogger.i("downloadAuto\uff1aconfig.wifiEnabled=false \u21d2 \u76f4\u63a5\u7528 BLE");
      downloadViaBle(fileName, offset, options, listener);
      return;
    }

    EvmeVelDeviceInfo info = lastDeviceInfo;
    if (info != null && info.wifiCapability == 0) {
      SDKLogger.i("downloadAuto\uff1a\u8bbe\u5907\u65e0 WiFi\uff080x05[44]=0\uff09\u21d2 \u76f4\u63a5\u7528 BLE");
      downloadViaBle(fileName, offset, options, listener);
      return;
    }

    // The threshold is 61440 bytes: 61440 goes over Wi-Fi and 61439 over BLE. Wi-Fi is also chosen
    // when capability is still unknown, because info is null.
    if (totalSize >= 60 * 1024L) {
      downloadViaWifi(fileName, offset, options, listener, wifiListener);
    } else {
      downloadViaBle(fileName, offset, options, listener);
    }
  }

  // ==================== Wi-Fi 锁 ====================

  private synchronized void acquireWifiLock() {
    // Idempotent: a lock that is already held is reused.
    if (wifiLock != null)
      return;
    try {
      WifiManager wm = (WifiManager) context.getApplicationContext()
          .getSystemService(Context.WIFI_SERVICE);
      if (wm == null)
        return;
      // Low-latency mode keeps the radio awake for the TCP transfer.
      wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "evmevel:sdk-wifi-transfer");
      wifiLock.setReferenceCounted(false); // 幂等，多次 release 都安全
      wifiLock.acquire();
      SDKLogger.i("" +
          WifiManager.WIFI_MODE_FULL_LOW_LATENCY);
    } catch (Throwable t) {
      SDKLogger.w("" + t);
    }
  }

  private synchronized void releaseWifiLock() {
    WifiManager.WifiLock l = wifiLock;
    if (l == null)
      return;
    try {
      // A lock that is not held is dropped without calling release.
      if (l.isHeld())
        l.release();
    } catch (Throwable ignore) {
    }
    wifiLock = null;
  }

  // ==================== BLE 断链自动重连 ====================

  /** 首次 2.5s 后试连，之后每 3s 一次，最多 6 次。 */
  private static final int BLE_RECONNECT_MAX = 6;
  /**
   * The first attempt waits 2.5 s, and attempts 2 to 6 each wait 3 s.
   */
  private static final long BLE_RECONNECT_FIRST_MS = 2500L;
  private static final long BLE_RECONNECT_LATER_MS = 3000L;

  /**
   * Wi-Fi 传输结束后设备会重开 BLE；未 {@link #release} 时用 {@link #lastBleAddress} 自动复连。
   * 超过 {@link #BLE_RECONNECT_MAX} 次仍未连上只记 warn，由调用方自行 connect。
   */
  private void scheduleBleReconnect(final int attempt) {
    if (released) {
      bleReconnecting = false;
      return;
    }
    // When the link is already up at the start, the chain is skipped and the flag is left
    // untouched.
    if (attempt == 1 && ble.isConnected()) return;
    if (attempt == 1) {
      // Stops a second chain from starting while one is already running.
      if (bleReconnecting) return;
      bleReconnecting = true;
    }
    // On later attempts, a live link means an earlier connect succeeded, so the chain ends.
    if (ble.isConnected()) {
      bleReconnecting = false;
      SDKLogger.i("" + (attempt - 1) + "");
      return;
    }
    // With no remembered address, or once attempt 7 is reached, the chain gives up and clears the
    // flag.
    if (lastBleAddress == null || attempt > BLE_RECONNECT_MAX) {
      bleReconnecting = false;
      SDKLogger.w("" + (attempt - 1) + " \u6b21\uff09" +
          "\uff0c\u8c03\u7528\u65b9\u53ef\u81ea\u884c connect()");
      return;
    }
    // Connects are issued at about 2.5, 5.5, 8.5, 11.5, 14.5 and 17.5 s after the first call.
    long delay = (attempt == 1) ? BLE_RECONNECT_FIRST_MS : BLE_RECONNECT_LATER_MS;
    main.postDelayed(() -> {
      if (released) {
        bleReconnecting = false;
        return;
      }
      if (ble.isConnected()) {
        bleReconnecting = false;
        SDKLogger.i("");
        return;
      }
      SDKLogger.i("" + attempt + "" + lastBleAddress);
      ble.connect(lastBleAddress);
      // Scheduling the next attempt right after connect means a link that never comes up still
      // gets retried.
      scheduleBleReconnect(attempt + 1);
    }, delay);
  }

  // ==================== 资源回收 ====================

  public void release() {
    // Set first, so the watchdog, reconnect timers and closeTcp's reconnect all stop.
    released = true;
    abortDownload(); // 中止进行中的 BLE 下载，没有则中止 Wi-Fi 会话
    // Reached when abortDownload chose a BLE download: the Wi-Fi session is still open and is
    // closed here.
    if (wifiSession != null) {
      wifiSession.closeTcp();
      wifiSession.cleanup();
    }
    ble.close();
    // The class lock matches the one used by the static synchronized init.
    synchronized (EvmeVelSdk.class) {
      if (instance == this) instance = null;
    }
  }

  // ==================== Wi-Fi 传输会话：内部实现 ====================

  /**
   * Wi-Fi 快传会话：必要时先读 0x05 → 0x1B 开热点 → 用 0x1F 凭证连热点 → TCP 取文件列表（拿大小）
   * → 请求文件数据 → 完成 / 断开 / 失败时关 TCP 并安排 BLE 重连。
   */
  private class WifiSession {
    final String fileName;
    final long offset;
    final DownloadOptions options;
    final EvmeVelCallbacks.DownloadListener listener;
    final EvmeVelCallbacks.WifiSessionListener wifiListener;

    /**
     * Joins the phone to the device hotspot and reports the Network that the TCP socket binds to.
     */
    final SdkWifiConnector connector;
    SdkWifiTransfer tcp;
    ReceiveSession session;
    /**
     * Set once the device accepts 0x1B.
     */
    boolean got1BAck; // 收到 0x1B 成功应答
    boolean dataRequested; // 是否已请求文件数据（只发一次）
    boolean failed; // 防 fail 双触发
    int hotspotTries; // 热点连接尝试次数
    // 文件列表 / 尺寸帧报告的文件大小；-1 = 未知
    long expectedSize = -1L;

    WifiSession(String fn, long off, DownloadOptions opt,
        EvmeVelCallbacks.DownloadListener l, EvmeVelCallbacks.WifiSessionListener wl) {
      this.fileName = fn;
      this.offset = off;
      this.options = opt;
      this.listener = l;
      this.wifiListener = wl;
      this.connector = new SdkWifiConnector(context);
    }

    /**
     * Logs the stage and forwards it to the optional WifiSessionListener on the callback thread.
     */
    void stage(String s) {
      SDKLogger.i("" + s);
      EvmeVelCallbacks.WifiSessionListener wl = wifiListener;
      if (wl != null)
        postToMain(() -> wl.onStage(s));
    }

    void start() {
      // Failing here also runs closeTcp, which schedules a BLE reconnect.
      if (!ble.isConnected()) {
        fail(EvmeVelError.BLE_NOT_CONNECTED, "");
        return;
      }

      // 还没读过 0x05 时先读一次，确认设备支持 Wi-Fi 再发 0x1B
      if (lastDeviceInfo == null) {
        stage("");
        // Reading 0x05 here also sets lastDeviceInfo and deviceCodec for later checks.
        getDeviceInfo(new EvmeVelCallbacks.DeviceInfoCallback() {
              @Override
              public void onResult(EvmeVelDeviceInfo info) {
                if (info.wifiCapability == 0) {
                  fail(EvmeVelError.WIFI_UNSUPPORTED, EvmeVelError.WIFI_UNSUPPORTED.defaultMessage);
                  return;
                }
                sendOpenHotspot();
              }

              @Override
              public void onError(EvmeVelError e, String m) {
                SDKLogger.w(
                    "" + e + "");
                // A failed query does not block the attempt; the device's 0x1B reply decides.
                sendOpenHotspot(); // 查询失败仍尝试 0x1B
              }
            });
      } else {
        sendOpenHotspot(); // 已读过 0x05，直接走 0x1B
      }
    }

    /** ① 写 0x1B 打开热点 → 1.5s 后 connectHotspot */
    private void sendOpenHotspot() {
      stage("");
      // Command 27 is 0x1B; the first reply byte is its status.
      sendCommand(27, SdkProtocol.buildWifiSwitch(true), new EvmeVelCallbacks.CommandCallback() {
        @Override
        public void onSuccess(byte[] data) {
          // An empty reply becomes -1 and is treated as a refusal.
          int status = (data.length > 0) ? (data[0] & 0xff) : -1;
          if (status == 0) {
            // 热点已启动，设备随即关闭 BLE
            got1BAck = true;
            stage("");
            if (wifiListener != null)
              postToMain(() -> wifiListener.onBleTemporarilyClosed());

            // Connecting waits 1.5 s. The credentials must have arrived through 0x1F by then, or
            // connectHotspot fails.
            main.postDelayed(() -> connectHotspot(), 1500);
            return;
          }
          // 非 0 状态 ⇒ 设备拒绝开热点
          fail(EvmeVelError.WIFI_BLE_DANCE, "");
        }

        @Override
        public void onError(EvmeVelError err, String m) {
          EvmeVelDeviceInfo info = lastDeviceInfo;
          String capHint = (info == null)
              ? "\uff08\u8fd8\u6ca1\u67e5\u8fc7 0x05 \u2014\u2014 \u5148 getDeviceInfo() \u770b wifiCapability\uff09"
              : (info.wifiCapability == -1
                  ? ""
                  : "");
          fail(EvmeVelError.WIFI_BLE_DANCE, "" + m + capHint);
        }
      });
    }

    /** ② 用 0x1F 缓存的凭证连接设备热点，最多 3 次 */
    private void connectHotspot() {
      // cachedSsid is only ever written by parseWifiCreds, so credentials from an earlier 0x1F are
      // reused when present.
      if (cachedSsid == null) { // 0x1F 未等到
        fail(EvmeVelError.WIFI_BLE_DANCE, "");
        return;
      }
      // Counts attempts across retries. The listener is replaced on each attempt, and the third
      // failure ends the session with WIFI_CONNECT.
      hotspotTries++;
      stage("" + cachedSsid + "" + hotspotTries + "");
      connector.setListener(new SdkWifiConnector.Listener() {
        @Override
        public void onNetworkAvailable(Network network) {
          stage("\u70ed\u70b9\u5df2\u8fde\u63a5\uff0c\u5efa\u7acb TCP");
          openTcp(network);
        }

        @Override
        public void onConnectFailed(String reason) {
          if (hotspotTries < 3 && !reason.contains("")) {
            main.postDelayed(() -> connectHotspot(), 1000);
          } else if (hotspotTries < 3) {
            main.postDelayed(() -> connectHotspot(), 2000);
          } else {
            fail(EvmeVelError.WIFI_CONNECT, reason);
          }
        }
      });
      connector.connect(cachedSsid, cachedPass);
    }

    /** ③ TCP 建链 → 取列表 / 数据 */
    private void openTcp(Network network) {
      // The lock is held from here until closeTcp releases it.
      acquireWifiLock(); // 传输期间持锁；closeTcp 时释放
      tcp = new SdkWifiTransfer(config.wifiHost, config.wifiPort,
          config.wifiConnectTimeoutMs, config.wifiReadTimeoutMs, new SdkWifiTransfer.Listener() {
            @Override
            public void onReady() {
              requestDataOrList();
            }

            @Override
            public void onFileListEntry(String name, long size, int idx) {
              // 列表里的同名文件给出源文件大小
              if (name != null && name.equals(fileName)) {
                expectedSize = size;
                SDKLogger.i("" + fileName + " = " + size + "");
              }
            }

            @Override
            public void onFileListEnd() {
              requestDataOnce(); // 列表收尾后请求数据
            }

            @Override
            public void onFileData(int status, long inlineSize, byte[] payload) {
              // Status 0 with no payload is the size frame. A positive inline size overrides the
              // size from the list, and the receive session is created from it.
              if (status == 0 && payload == null) { // 尺寸帧：据此建接收会话
                if (inlineSize > 0)
                  expectedSize = inlineSize;
                ensureSession(expectedSize, "");
              } else if (status == 1) {
                fail(EvmeVelError.FILE_NOT_FOUND, "");
              } else if (status == 2) { // 完成帧
                if (session == null) {
                  fail(EvmeVelError.INTEGRITY_MISMATCH,
                      "\u672a\u5efa\u7acb\u63a5\u6536\u4f1a\u8bdd\uff08\u6ca1\u6536\u5230\u5c3a\u5bf8\u5e27\uff0c\u4e14\u6587\u4ef6\u5927\u5c0f\u672a\u77e5\uff09\u2014\u2014\u8be5\u56fa\u4ef6\u53ef\u80fd\u628a\u5c3a\u5bf8\u5e27\u53d1\u5230\u4e86\u5df2\u65ad\u5f00\u7684 BLE \u901a\u9053");
                  return;
                }
                // Once the end is marked, a TCP drop no longer triggers a pause in onDisconnected.
                session.markEnded();
                if (session.isComplete()) {
                  File out = session.complete();
                  long total = session.received();
                  stage("\u4e0b\u8f7d\u5b8c\u6210\uff0c\u5173\u95ed TCP\uff08\u8bbe\u5907\u5c06\u91cd\u5f00\u84dd\u7259\uff09");
                  // Clears the slot before closing TCP; closeTcp then schedules the BLE reconnect.
                  cleanup();
                  closeTcp(); // 关 TCP 后设备重开 BLE，随后自动重连
                  postToMain(() -> listener.onComplete(out, total));
                } else {
                  fail(EvmeVelError.INTEGRITY_MISMATCH,
                      "" + session.received() + "" +
                          (expectedSize > 0 ? "" + expectedSize + "" : ""));
                }
              } else if (payload != null) {
                // Data that arrives before any size frame opens the session with the size from the
                // list, or -1 if the list had no size.
                if (session == null && !ensureSession(expectedSize, "")) return;
                session.feedPayload(payload);
              }
            }

            @Override
            public void onDisconnected(String reason) {
              // TCP 中途断开 ⇒ 暂停并给出续传点
              if (session != null && !session.isEnded()) {
                pauseWithResumePoint();
              }
            }
          });

      // tcp.connect blocks, so it runs on its own thread; onReady continues the flow from the TCP
      // side.
      new Thread(() -> {
        try {
          tcp.connect(network); // 连上后由 onReady 继续
        } catch (Exception e) {
          SDKLogger.e("" + config.wifiHost + ":" + config.wifiPort, e);
          String msg = e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
          // Failure is posted, so fail runs off the connect thread.
          postToMain(() -> fail(EvmeVelError.WIFI_TCP, msg));
        }
      }, "evmevel-wifi-connect").start();
    }

    /**
     * TCP 就绪后先取文件列表拿源文件大小，列表结束再请求数据；
     * 列表请求失败或 1.5s 内未结束时直接请求数据。
     */
    private void requestDataOrList() {
      stage("TCP \u5c31\u7eea\uff0c\u5148\u53d6\u6587\u4ef6\u5217\u8868\uff08\u62ff\u6e90\u6587\u4ef6\u5927\u5c0f\uff09");
      try {
        // If the list request throws, the list step is skipped and data is requested straight
        // away.
        tcp.requestFileList();
      } catch (Exception e) {
        SDKLogger.w("" + e);
        requestDataOnce(); // 列表请求失败：跳过列表直接请求数据
        return;
      }
      // Fallback in case onFileListEnd never fires; requestDataOnce stops a double request when
      // both paths run.
      main.postDelayed(() -> { // 兜底：onFileListEnd 未触发也请求数据
        if (!dataRequested && !failed) {
          SDKLogger.w("");
          requestDataOnce();
        }
      }, 1500);
    }

    /** 请求文件数据（仅执行一次） */
    private void requestDataOnce() {
      // Both onFileListEnd and the 1.5 s fallback lead here; the flag lets only the first one
      // through, and a failed session requests nothing.
      if (dataRequested || failed)
        return;
      dataRequested = true;
      stage("\u8bf7\u6c42\u6587\u4ef6\u6570\u636e\uff08seek=" + offset + "");
      requestData();
    }

    private void requestData() {
      try {
        tcp.requestFileData(fileName, offset);
      } catch (Exception e) {
        // A send error ends the session with WIFI_TCP, which closes TCP and schedules the BLE
        // reconnect.
        fail(EvmeVelError.WIFI_TCP, e.getMessage());
      }
    }

    /**
     * 建接收会话（已建则直接返回）。成功返 {@code true}；失败已 fail() 返 {@code false}。
     */
    private boolean ensureSession(long totalSize, String hint) {
      if (session != null)
        return true; // 已建
      if (failed)
        return false;
      // The output name uses the same offset-dependent naming as BLE downloads.
      File out = new File(downloadDir, productName(fileName, options, offset));
      session = new ReceiveSession(fileName, totalSize, out, options, listener,
          new DataModeProbe(DeviceMode.RAW), offset, (e, m) -> fail(e, m));
      session.setDeviceCodecHint(deviceCodec);
      // If the output file cannot be opened, the session fails with STORAGE_IO and no data is fed.
      if (!session.open()) {
        fail(EvmeVelError.STORAGE_IO, "\u4ea7\u7269\u6587\u4ef6\u521b\u5efa\u5931\u8d25");
        return false;
      }
      if (totalSize > 0) {
        SDKLogger.i("" + totalSize + "" + hint + "");
      } else {
        SDKLogger.w(
            "" + hint + "\uff09\u21d2 \u7ed3\u675f\u65f6\u65e0\u6cd5\u6821\u9a8c\u300c\u5df2\u6536 == \u4e0b\u53d6\u6574(size/\u5355\u5143)*\u5355\u5143\u300d\uff0c\u53ea\u80fd\u6821\u9a8c\u5355\u5143\u5bf9\u9f50");
      }
      // onStarted fires only once, when the session is first created.
      postToMain(() -> listener.onStarted(fileName, totalSize));
      return true;
    }

    private void pauseWithResumePoint() {
      if (session == null) {
        fail(EvmeVelError.WIFI_TCP, "");
        return;
      }
      // The session is paused before resumeSeek is read, so the resume point reflects the last
      // data written.
      session.pause();
      long resume = session.resumeSeek();
      cleanup();
      closeTcp();
      // The app gets the offset to pass back as offset to resume the download later.
      postToMain(() -> listener.onPaused(resume));
    }

    /** 关 TCP、取消热点连接、释放 Wi-Fi 锁，并安排 BLE 重连。 */
    private void closeTcp() {
      if (tcp != null) {
        tcp.close("session end");
        tcp = null;
      }
      // Cancels any pending hotspot connect; every close path schedules a BLE reconnect.
      connector.cancel();
      releaseWifiLock();
      scheduleBleReconnect(1);
    }

    private synchronized void fail(EvmeVelError err, String msg) {
      // Synchronized on the session object. The failed flag makes sure only one failure report
      // goes out, however many paths call fail.
      if (failed)
        return;
      failed = true;
      if (session != null)
        session.abort();
      cleanup();
      closeTcp();
      // The error goes to the download listener and, when present, to the Wi-Fi session listener
      // in one posted task.
      postToMain(() -> {
        listener.onError(err, msg);
        if (wifiListener != null)
          wifiListener.onError(err, msg);
      });
    }

    void abort() {
      fail(EvmeVelError.TRANSFER_STOPPED, "");
    }

    private void cleanup() {
      // Uses the outer SDK monitor, matching downloadViaWifi's null check.
      synchronized (EvmeVelSdk.this) {
        wifiSession = null;
      }
    }

    /** BLE 命令帧路由入口；目前不消费任何帧。 */
    boolean handleBleFrame(SdkProtocol.Frame f) {
      // Returning false lets every frame go on to pending.
      return false;
    }
  }

  // ==================== BLE 下载会话：内部实现 ====================

  /**
   * BLE 下载会话：0x0B 请求数据（status 0=开始带文件大小 / 1=忙或拒绝 / 2=结束），
   * 0x0C 表示设备中止；文件数据经文件通道送到 {@link #onFilePayload}。
   */
  private class BleDownload {
    final String fileName;
    final long seek;
    final DownloadOptions options;
    final EvmeVelCallbacks.DownloadListener listener;

    ReceiveSession session;
    boolean finished;
    boolean paused;
    /**
     * Counts busy replies to 0x0B before the start frame arrives.
     */
    int busyTries; // 设备回忙的重试次数
    int resumeTries; // 起始帧未到时的重发次数
    /**
     * File payloads that arrive before the start frame are dropped and counted here.
     */
    int staleDropped; // 起始帧到达前丢弃的文件数据通知数

    BleDownload(String fn, long seek, DownloadOptions opt, EvmeVelCallbacks.DownloadListener l) {
      this.fileName = fn;
      this.seek = seek;
      this.options = opt;
      this.listener = l;
    }

    void start() {
      // The 0x0B request is not placed in pending; its replies reach handleFrame through
      // takeControlFrames.
      ble.sendCommand(11, SdkProtocol.buildFileDataRequest(fileName, seek));
      // The first watchTick runs after 1.5 s.
      main.postDelayed(this::watchTick, 1500);
    }

    /** 处理 0x0B / 0x0C；返回 true = 帧已被本会话消费。 */
    boolean handleFrame(SdkProtocol.Frame frame) {
      synchronized (this) {
        // Once finished, every frame offered is reported as consumed.
        if (finished)
          return true;
        if (frame.cmd != 11 && frame.cmd != 12)
          return false;
        if (frame.cmd == 11) {
          int status = frame.status;
          if (status == 1) {
            if (session == null) {
              if (busyTries < 5 && !paused && !finished) {
                busyTries++;
                // The backoff grows by 300 ms each time: 300, 600, 900, 1200, 1500. A sixth busy
                // reply ends the download with FILE_NOT_FOUND.
                long delay = busyTries * 300L; // 退避重试
                SDKLogger.w("" + delay + "" + busyTries + "/5)");
                main.postDelayed(() -> {
                  // Checked again when the timer fires, in case the download was paused, finished
                  // or started in the meantime.
                  if (!finished && !paused && session == null)
                    ble.sendCommand(11, SdkProtocol.buildFileDataRequest(fileName, seek));
                }, delay);
              } else {
                finishError(EvmeVelError.FILE_NOT_FOUND,
                    "\u8bbe\u5907\u62d2\u7edd\uff08\u6587\u4ef6\u4e0d\u5b58\u5728\u6216\u5df2\u6709\u4f20\u8f93\uff09");
              }
            } else {
              SDKLogger.w("");
            }
          } else if (status == 0 && frame.data.length >= 5) {
            long size = SdkProtocol.parseFileSize(frame.data);
            if (session == null) {
              File out = new File(downloadDir, productName(fileName, options, seek));
              // Shares the link's modeProbe, so the data format is detected the same way as for
              // the connection.
              session = new ReceiveSession(fileName, size, out, options, listener,
                  modeProbe, seek, (e, m) -> finishError(e, m));
              session.setDeviceCodecHint(deviceCodec);
              if (!session.open()) {
                finishError(EvmeVelError.STORAGE_IO, "\u4ea7\u7269\u6587\u4ef6\u521b\u5efa\u5931\u8d25");
                return true;
              }
              postToMain(() -> listener.onStarted(fileName, size));
            }
          } else if (status == 2) {
            if (session == null) {
              SDKLogger.w("\u8fdf\u5230 END \u5e27\uff08\u65e0\u6d3b\u52a8\u4f1a\u8bdd\uff09\uff0c\u5ffd\u7565");
              return true;
            }
            session.markEnded();
            // An end frame triggers completion; completeIfReady fails with INTEGRITY_MISMATCH if
            // the data is short.
            completeIfReady();
          }
        } else {
          // 0x0C：设备中止传输 ⇒ 暂停
          if (session != null && !session.isEnded()) {
            SDKLogger.d("");
            pauseInternal();
          }
        }
        return true;
      }
    }

    void onFilePayload(byte[] payload) {
      ReceiveSession s = session;
      if (s == null) {
        // 起始帧未到时的数据视为上一轮残留
        if (++staleDropped == 1) {
          SDKLogger.w("\u8d77\u59cb\u5e27\u672a\u5230\u65f6\u6536\u5230\u6587\u4ef6\u6570\u636e\uff08"
              + payload.length
              + "B\uff09\u21d2 \u5224\u4e3a\u4e0a\u4e00\u8f6e\u6b8b\u7559\uff0c\u4e22\u5f03\uff08\u6536\u5c3e\u65e5\u5fd7\u4f1a\u7ed9\u603b\u6570\uff09");
        }
        return;
      }
      // Payloads are fed only while the download is neither paused nor finished.
      if (!paused && !finished)
        s.feedPayload(payload);
    }

    /** 周期检查：完成 / 停滞暂停 / 起始帧未到时重发请求。 */
    private synchronized void watchTick() {
      if (finished)
        return;
      ReceiveSession s = session;
      if (s != null && !paused) {
        // Completion is detected here even if the end frame never arrives.
        if (s.isComplete()) {
          completeIfReady();
          return;
        }
        // A stalled session is paused, and the resume offset is reported for the app to restart
        // from.
        if (session.isStalled(System.currentTimeMillis())) {
          SDKLogger.w("" + session.resumeSeek()
              + "\uff08\u672c\u8f6e\u6587\u4ef6\u901a\u9053\u901a\u77e5=" + ble.getNotifyFileCount()
              + "" + session.received() + "/" + session.totalSize
              + "\uff09\uff0c\u7531\u8c03\u7528\u65b9\u7eed\u4f20");
          pauseInternal();
          return;
        }
        // While data flows, the check repeats every 1.5 s.
        main.postDelayed(this::watchTick, 1500);
        return;
      }
      // With no start frame yet, the request is resent up to three times, 2 s apart. For example,
      // ticks at 1.5, 3.5 and 5.5 s resend, and the tick at 7.5 s fails with TRANSFER_STALLED. A
      // paused download ends the loop.
      if (!paused && s == null && resumeTries < 3) {
        resumeTries++;
        SDKLogger.w("" + resumeTries + "/3 \u6b21\uff0cseek=" + seek + "" + fileName
            + "\uff0c\u671f\u95f4\u6536\u5230\u7684" + staleDropped
            + " \u4e2a\u6587\u4ef6\u901a\u77e5\u5df2\u5224\u4e3a\u4e0a\u4e00\u8f6e\u6b8b\u7559\u4e22\u5f03\uff09");
        ble.sendCommand(11, SdkProtocol.buildFileDataRequest(fileName, seek));
        main.postDelayed(this::watchTick, 2000);
      } else if (!paused && s == null) {
        finishError(EvmeVelError.TRANSFER_STALLED, "");
      }
    }

    void userPause() {
      pauseInternal();
    }

    private synchronized void pauseInternal() {
      if (paused)
        return;
      paused = true;
      if (session != null) {
        session.pause();
        // Rewinds to an aligned boundary before resumeSeek is read, so the resume offset starts on
        // a whole unit.
        session.rewindToAligned();
      }
      // Command 12 (0x0C) tells the device to stop sending.
      ble.sendCommand(12, new byte[0]);
      // Frees the slot, so a new downloadViaBle can resume from the reported offset.
      cleanup();
      // With no session yet, the resume point is 0.
      long resume = session != null ? session.resumeSeek() : 0L;
      postToMain(() -> listener.onPaused(resume));
    }

    private synchronized void completeIfReady() {
      if (finished)
        return;
      if (session == null) {
        SDKLogger.w("completeIfReady\uff1a\u65e0\u4f1a\u8bdd\uff0c\u5ffd\u7565\uff08start \u5e27\u5c1a\u672a\u5230\u8fbe\uff09");
        return;
      }
      // isComplete decides whether the bytes received match what the file size requires.
      if (!session.isComplete()) {
        finishError(EvmeVelError.INTEGRITY_MISMATCH,
            "" + session.received() + " \u2260 (size/88)*88");
        return;
      }
      finished = true;
      File out = session.complete();
      long total = session.received();
      if (staleDropped > 0) {
        SDKLogger.i("\u672c\u8f6e\u4e22\u5f03\u300c\u8d77\u59cb\u5e27\u5230\u8fbe\u524d\u300d\u6536\u5230\u7684\u6587\u4ef6\u901a\u77e5 "
            + staleDropped
            + " \u4e2a\uff08\u5224\u4e3a\u4e0a\u4e00\u8f6e\u6682\u505c\u540e\u5728\u9014\u7684\u6b8b\u7559\uff09");
      }
      cleanup();
      postToMain(() -> listener.onComplete(out, total));
    }

    private synchronized void finishError(EvmeVelError err, String msg) {
      // The finished flag means only one completion or error is ever reported.
      if (finished)
        return;
      finished = true;
      if (session != null)
        session.abort();
      cleanup();
      postToMain(() -> listener.onError(err, msg));
    }

    void abort() {
      if (session != null)
        session.abort();
      // The device is told to stop before the error is reported.
      ble.sendCommand(12, new byte[0]);
      finishError(EvmeVelError.TRANSFER_STOPPED, "");
    }

    private void cleanup() {
      // Uses the outer SDK monitor, matching downloadViaBle's null check.
      synchronized (EvmeVelSdk.this) {
        bleDownload = null;
      }
    }
  }

  // ==================== 等待应答的命令 ====================

  private static class PendingCmd {
    final EvmeVelCallbacks.CommandCallback cb;
    final FrameHandler handler;
    final Runnable timeoutAction;
    final long deadlineMs;

    PendingCmd(EvmeVelCallbacks.CommandCallback cb, FrameHandler handler, Runnable timeoutAction, long timeoutMs) {
      this.cb = cb;
      this.handler = handler;
      this.timeoutAction = timeoutAction;
      // Based on wall-clock time, so changing the system clock moves every pending deadline.
      this.deadlineMs = System.currentTimeMillis() + timeoutMs;
    }
  }

  /** 处理一帧应答；返回 true = 还有后续帧，继续等待。 */
  private interface FrameHandler {
    /**
     * Called once per reply frame while the entry stays in pending.
     */
    boolean onFrame(SdkProtocol.Frame frame);
  }
}
