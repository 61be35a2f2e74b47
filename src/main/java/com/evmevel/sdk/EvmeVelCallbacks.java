/*
 * Groups the listener interfaces through which the SDK reports scan hits, connection changes,
 * command results, device info, file lists, download progress, Wi-Fi session stages and realtime
 * audio. Failures in each callback type arrive as an EvmeVelError paired with a message string.
 * The private constructor leaves the class as a namespace only.
 */
package com.evmevel.sdk;

import java.io.File;
import java.util.List;

/** 回调接口集合 */
public final class EvmeVelCallbacks {
    private EvmeVelCallbacks() {}

    /** 扫描回调 */
    public interface ScanListener {
        void onFound(EvmeVelDevice device);
    }

    /** 连接状态回调 */
    public interface ConnectionListener {
        void onConnected();
        void onDisconnected(int nativeState);
    }

    /** 通用命令回调（成功带响应 payload，失败带 error） */
    public interface CommandCallback {
        void onSuccess(byte[] response);
        /**
         * Failures arrive as an EvmeVelError together with a separate message string, not as a
         * response payload.
         */
        void onError(EvmeVelError error, String message);
    }

    /** 设备信息回调 */
    public interface DeviceInfoCallback {
        void onResult(EvmeVelDeviceInfo info);
        /**
         * Failure shape is the same as in CommandCallback: error code plus message.
         */
        void onError(EvmeVelError error, String message);
    }

    /** 文件列表回调 */
    public interface FileListCallback {
        void onResult(List<EvmeVelFileEntry> files);
        void onError(EvmeVelError error, String message);
    }

    /** 文件下载回调 */
    public interface DownloadListener {
        void onStarted(String fileName, long totalBytes);
        /**
         * Progress reports received bytes against the total announced in onStarted.
         */
        void onProgress(long receivedBytes, long totalBytes);
        void onComplete(File outputFile, long totalBytes);
        void onError(EvmeVelError error, String message);
        /** 传输暂停，带已收字节数。 */
        void onPaused(long receivedBytes);
    }

    /** Wi-Fi 快传会话回调 */
    public interface WifiSessionListener {

        /** 会话阶段提示语。 */
        void onStage(String message);

        /** BLE 已暂时关闭（设备切到热点）。 */
        void onBleTemporarilyClosed();

        /** 会话失败。 */
        void onError(EvmeVelError error, String message);
    }

    /** 录音实时音频数据回调 */
    public interface RealtimeStreamListener {
        void onAudioData(byte[] audio);
    }
}
