/*
 * Pushes a firmware file to a device over BLE in stages. startFirmwareTransfer computes a CRC-16
 * of the file and sends a push request. Replies to that request, and notifications passed to
 * handleDeviceNotification, go through handleBleResponse, which dispatches by command number to
 * the push-result, pack-request and transfer-end handlers. Each pack request starts a single
 * worker thread that reads the file in chunks of at most 80 bytes and sends them, updating shared
 * counters under lock. Once the device confirms the transfer end and the caller reports a
 * reconnect, a further push-result reply decides whether the upgrade succeeded, and every listener
 * callback is posted to the main thread.
 */
package sdk.ble.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.albeto.sdk.proto.AppFotaPackFinishRsp;
import com.albeto.sdk.proto.BleCommandSender;
import com.albeto.sdk.proto.BlePacketBuilder;
import com.albeto.sdk.proto.Callbacks;
import com.albeto.sdk.proto.Crc16Utils;
import com.albeto.sdk.proto.FirmwarePackRequest;
import com.albeto.sdk.proto.FotaCompleteRequest;
import com.albeto.sdk.proto.OtaModels;
import com.albeto.sdk.proto.PackDataRequest;
import com.albeto.sdk.proto.ResponseStatusParser;
import com.tinnotech.penblesdk.utils.TntBleCommUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import sdk.util.Logger;

/**
 * 简化的固件传输实现类
 */
public class SimpleFirmwareTransfer {
    private static final String TAG = "SimpleFirmwareTransfer";

    // 核心组件
    public final BleCommandSender bleSender;
    /**
     * Every listener callback and both delayed timeouts are posted here, so listener methods run
     * on the main thread whichever thread raised them.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 状态管理
    public final AtomicBoolean transferring = new AtomicBoolean(false);
    /**
     * Set by interruptTransfer and only cleared when a new transfer starts; the worker loop checks
     * it before each chunk.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Reset to zero at each start and not read anywhere else in this class.
     */
    public final AtomicInteger pendingCount = new AtomicInteger(0);

    // 传输参数
    public String filePath; // 固件文件路径
    public long fileSize; // 固件文件大小
    /**
     * Holds the CRC-16 from Crc16Utils; incoming pack requests and transfer-end replies are
     * ignored unless their uid equals it.
     */
    public int transferUid; // 传输UID（CRC值）
    /**
     * Written by the worker thread under lock and read under lock by handlePackDataRequest to
     * detect that the whole file has been sent.
     */
    public long transferredBytes; // 已传输字节数

    // 传输线程
    public Thread transferThread = null;
    /**
     * Guards the thread reference and the byte and progress counters, and doubles as the monitor
     * that startTransferThread waits on and the worker's finally block notifies.
     */
    public final Object lock = new Object();

    // 回调
    public Callbacks.OtaListener listener;

    // 防抖相关变量
    public int lastProgress = -1;
    /**
     * Together with lastProgress, drives the 200 ms debounce in reportProgress; both are reset at
     * each start.
     */
    public long lastProgressTime = 0;

    // 速度计算相关变量
    public long transferStartTime; // 传输开始时间
    /**
     * Shared by every worker thread of a transfer, so the 500 ms speed sampling carries on across
     * thread restarts instead of starting over.
     */
    public long lastSpeedSampleTime; // 上次速度采样时间
    public long lastSpeedSampleBytes; // 上次速度采样时对应的已传输字节数

    // 传输完成确认标志 和 升级结果等待标志
    public boolean transferConfirmed = false; // 传输完成确认标志
    /**
     * Both flags mark the upgrade-result phase: while either is true, a command-50 reply is read
     * as the device's upgrade result rather than its answer to the push request.
     */
    public boolean awaitingUpgradeResult = false; // 等待升级结果标志

    /**
     * The context argument is not stored; only the sender is kept, and it is used for every
     * command and data packet.
     */
    public SimpleFirmwareTransfer(Context context, BleCommandSender bleSender) {
        // context 未使用
        this.bleSender = bleSender;
    }

    // ==================== 公开接口 ====================

    /**
     * 开始固件传输
     * @param filePath 固件文件路径
     * @param fromVersion 当前版本
     * @param toVersion 目标版本
     * @param fileType 文件类型
     * @param packSignal 未使用
     * @param listener 传输监听器
     */
    public void startFirmwareTransfer(String filePath, String fromVersion, String toVersion,
                                      int fileType, String packSignal, Callbacks.OtaListener listener) {
        Logger.i(TAG, "【阶段2-传输】开始固件传输: " + new File(filePath).getName());
        Logger.i(TAG, String.format("【阶段2-传输】版本更新: %s -> %s", fromVersion, toVersion));

        // A second start while one is running is refused with a restart error, and none of the
        // running transfer's state is touched.
        if (transferring.get()) {
            Logger.w(TAG, "【阶段2-错误】固件传输已在进行中");
            if (listener != null) {
                listener.otaPushError(OtaModels.OtaError.OTA_PUSH_ERROR_RESTART);
            }
            return;
        }

        // The listener is replaced before file validation, so a missing-file error goes to the new
        // listener.
        this.listener = listener;
        this.filePath = filePath;
        cancelled.set(false);
        pendingCount.set(0);

        // 验证文件
        File file = new File(filePath);
        // For a missing file, reportError only clears transferring and notifies; nothing has been
        // sent to the device yet.
        if (!file.exists()) {
            Logger.e(TAG, "【阶段2-错误】固件文件不存在: " + filePath);
            reportError(OtaModels.OtaError.OTA_PUSH_ERROR_FILE_NOT_EXISTS);
            return;
        }

        Logger.i(TAG, String.format("【阶段2-文件】大小: %.2f KB", file.length() / 1024.0));

        // 重置传输状态（确保之前的传输线程被清理）
        synchronized (lock) {
            // 停止之前的传输线程
            if (transferThread != null && transferThread.isAlive()) {
                // The old thread is only interrupted, not joined; because its finally block clears
                // transferThread only when it still points at itself, it cannot clear a thread
                // started later.
                Logger.w(TAG, "【阶段2-清理】停止之前的传输线程");
                transferThread.interrupt();
                transferThread = null;
            }
            
            // Reading the size under lock keeps fileSize, transferredBytes and the timing fields
            // consistent for the worker thread and handlePackDataRequest.
            fileSize = file.length();
            transferredBytes = 0;
            // 重置速度计算相关变量
            long currentTime = System.currentTimeMillis();
            transferStartTime = currentTime;
            lastSpeedSampleTime = currentTime;
            lastSpeedSampleBytes = 0;

            // 重置防抖相关变量  
            lastProgress = -1;
            // Setting this to the start time means progress is not reported until at least 200 ms
            // after the start.
            lastProgressTime = currentTime;

            // 重置传输确认标志
            transferConfirmed = false;
        }

        // 计算文件UID（CRC-16）
        Logger.i(TAG, "【阶段2-CRC】开始计算固件CRC-16值");
        long startTime = System.currentTimeMillis();
        // Runs on the calling thread and reads the whole file, so its time is included in the
        // start call; the same value is passed as both uid and crc in the push request.
        transferUid = Crc16Utils.calculate(filePath);
        long duration = System.currentTimeMillis() - startTime;
        Logger.i(TAG, String.format("【阶段2-CRC】CRC-16: 0x%04X, 计算耗时: %d ms", transferUid, duration));

        // 设置传输标志并发送固件推送命令
        // 注意：不在这里报告进度，等待设备响应后再报告
        transferring.set(true);
        // transferring is set before the send, so a failed send, which goes through reportError,
        // clears it again.
        sendFirmwarePack(fileType, transferUid, fromVersion, toVersion);
    }

    /**
     * 中断传输
     */
    public void interruptTransfer() {
        // The cancel notice reuses the uid of the last started transfer, so it is sent even when
        // no transfer is running.
        Logger.i(TAG, "【用户取消】用户主动取消固件传输");
        
        // 发送FOTA Complete通知设备主动中断（status=1）
        sendFotaComplete(this.transferUid, 1);
        
        // cancelled is set before the thread is interrupted, so the worker sees it at the top of
        // its next loop even if the interrupt does not land in one of its sleeps.
        cancelled.set(true);
        transferring.set(false);

        // 停止传输线程
        synchronized (lock) {
            if (transferThread != null && transferThread.isAlive()) {
                Logger.i(TAG, "【线程管理】中断传输线程: " + transferThread.getName());
                transferThread.interrupt();
                transferThread = null;
            }
        }

        // The cancel is reported to the listener as a USER_CANCEL error, not as a finish.
        if (listener != null) {
            // 使用Handler确保在主线程回调
            mainHandler.post(() -> {
                listener.otaPushError(OtaModels.OtaError.OTA_PUSH_ERROR_USER_CANCEL);
            });
        }
    }

    /**
     * 处理设备通知
     */
    public void handleDeviceNotification(byte[] bleResponse) {
        // Device notifications and replies to the push command share one dispatcher, so the stage
        // logic does not depend on how the bytes arrived.
        handleBleResponse(bleResponse);
    }

    /**
     * 是否正在传输
     */
    public boolean isTransferring() {
        return transferring.get();
    }

    /**
     * 通知重连结果（供外部调用）
     */
    public void notifyReconnectResult(boolean success) {
        // Called by the owner once the device has rebooted after transfer; success moves the flow
        // into the upgrade-result phase, failure ends it with a disconnect error.
        if (success) {
            Logger.i(TAG, "【阶段3-重连】设备重连成功，等待升级结果");
            
            // 重连成功后，立即进入等待升级结果状态
            if (!awaitingUpgradeResult) {
                awaitingUpgradeResult = true;
            }
            
            // WAITING_UPGRADE_RESULT is one of the messages that bypasses the debounce, so 100
            // reaches the listener even if 100 was just reported.
            reportProgress(100, "WAITING_UPGRADE_RESULT");
            
            // 重连后结果等待超时
            mainHandler.postDelayed(() -> {
                // handlePushResult clears the flag when a result arrives, which turns this timeout
                // into a no-op; otherwise a device upgrade failure is reported 30 seconds after
                // the reconnect.
                if (awaitingUpgradeResult) {
                    Logger.e(TAG, "【阶段3-超时】重连后等待升级结果超时，可能升级失败");
                    awaitingUpgradeResult = false;
                    reportError(OtaModels.OtaError.OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL);
                }
            }, 30000); // 30秒超时
        } else {
            Logger.e(TAG, "【阶段3-失败】设备重连失败");
            // A failed reconnect clears the waiting flag so a later command-50 reply is not taken
            // as an upgrade result unless transferConfirmed is set.
            awaitingUpgradeResult = false;
            reportError(OtaModels.OtaError.OTA_PUSH_ERROR_BT_DISCONNECT);
        }
    }

    // ==================== 内部实现 ====================

    public final void sendFirmwarePack(int fileType, int crc, String fromVersion, String toVersion) {
        try {
            Logger.i(TAG, "【阶段2-推送】发送固件推送命令");

            // transferUid and crc hold the same value here because startFirmwareTransfer passes
            // the CRC it has just stored.
            FirmwarePackRequest request = new FirmwarePackRequest(
                transferUid, fromVersion, toVersion, fileType, fileSize,  crc
            );

            byte[] data = request.enPkg();
            // handleBleResponse is registered as the response handler, so the device's reply to
            // the push request goes through the same dispatch as notifications.
            boolean ok = bleSender.send(new int[]{50, 52},
                data,
                (response, result) -> {
                    // The completion callback only checks the send result; a non-zero code is
                    // reported as a send failure, and the reply itself is left to the response
                    // handler.
                    if (result != 0) {
                        Logger.e(TAG, "【阶段2-错误】发送固件推送命令失败: " + result);
                        reportError(OtaModels.OtaError.OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL);
                    }
                    // 不在完成回调中处理响应，由响应监听处理
                },
                this::handleBleResponse
            );

            // A false return from send and a non-zero result code both lead to the same error, so
            // the listener may get two error callbacks for one failed send.
            if (!ok) {
                Logger.e(TAG, "【阶段2-错误】发送固件推送命令失败");
                reportError(OtaModels.OtaError.OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL);
            }
        } catch (Exception e) {
            Logger.e(TAG, "【阶段2-异常】发送固件推送命令异常: " + e.getMessage());
            reportError(OtaModels.OtaError.OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL);
        }
    }

    /**
     * 发送FOTA完成通知给设备
     * @param uid 固件文件CRC-16校验值
     * @param status 传输完成状态: 0-正常完成, 1-用户主动取消
     */
    public void sendFotaComplete(int uid, int status) {
        // Errors here are only logged, never reported to the listener, so a failed cancel or
        // completion notice does not change the transfer state.
        try {
            Logger.i(TAG, String.format("【发送完成通知】UID: 0x%04X, Status: %d", uid, status));

            if (status == 1) {
                Logger.i(TAG, "【用户取消】通知设备用户主动取消了固件升级");
            } else if (status == 0) {
                Logger.i(TAG, "【正常完成】通知设备固件传输正常完成");
            } else {
                Logger.w(TAG, String.format("【异常状态】状态码: %d", status));
            }

            FotaCompleteRequest request = new FotaCompleteRequest(uid, status);
            byte[] data = request.enPkg();

            // No response handler is registered for this command.
            boolean ok = bleSender.send(new int[]{},
                data,
                (response, result) -> {
                    if (result != 0) {
                        Logger.e(TAG, String.format("【发送失败】发送完成通知失败: %d", result));
                    } else {
                        Logger.i(TAG, "【发送成功】完成通知已发送给设备");
                    }
                },
                null
            );

            if (!ok) {
                Logger.e(TAG, "【发送错误】发送固件完成通知失败");
            }
        } catch (Exception e) {
            Logger.e(TAG, "【发送异常】发送固件完成通知异常: " + e.getMessage(), e);
        }
    }

    /**
     * 处理BLE响应
     */
    public final void handleBleResponse(byte[] response) {
        // A null array throws inside the try and, like any parse failure, ends up reported as a
        // device upgrade failure.
        try {
            // 验证响应格式
            if (response.length < 3) {
                Logger.e(TAG, String.format("【BLE响应异常】数据长度不足: %d字节", response.length));
                return;
            }

            // 解析命令类型和状态
            boolean isResponse = TntBleCommUtils.a().a(response, 0) == 1;
            if (!isResponse) {
                return;
            }

            // The value at offset 1 selects the handler: 50 goes to push results, 51 to the
            // transfer end and 52 to pack-data requests.
            int command = TntBleCommUtils.a().b(response, 1);

            switch (command) {
                case 50: // 推送结果
                    Logger.i(TAG, "【BLE响应】收到固件推送结果响应");
                    handlePushResult(response);
                    break;

                case 51: // 传输完成
                    Logger.i(TAG, "【BLE响应】收到传输完成确认");
                    handleTransferEnd(response);
                    break;

                case 52: // 数据包请求
                    Logger.i(TAG, "【BLE响应】收到数据包请求");
                    handlePackDataRequest(response);
                    break;

                default:
                    Logger.w(TAG, String.format("【BLE响应】未知命令类型: 0x%04X", command));
                    break;
            }

        } catch (Exception e) {
            Logger.e(TAG, "【BLE响应异常】处理BLE响应异常: " +  e.getMessage(), e);
            reportError(OtaModels.OtaError.OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL);
        }
    }

    /**
     * 处理推送结果响应
     */
    public final void handlePushResult(byte[] response) {
        // The same command-50 reply means two things depending on phase: before transfer
        // confirmation it answers the push request, and afterwards it carries the device's upgrade
        // result.
        try {
            // 使用标准解析器处理响应
            ResponseStatusParser parser = new ResponseStatusParser(response);
            int status = parser.getStatus();
            
            // 判断当前阶段：第三阶段（设备升级结果）
            boolean isPhase3 = transferConfirmed || awaitingUpgradeResult; // 两个标志任一为true就是第三阶段
            
            // Before the upgrade-result phase, status 0 just reports progress 0 and 1; data flows
            // only when the device sends command-52 requests.
            if (status == 0) {
                // 阶段1成功：设备接受固件推送，准备接收数据
                if (!isPhase3) {
                    Logger.i(TAG, "【阶段2-接受】设备接受固件推送，开始数据传输");
                    
                    reportProgress(0, "开始传输固件数据...");
                    Logger.i(TAG, "【步骤2】开始数据传输阶段，等待设备请求数据包");
                    reportProgress(1, "等待设备请求文件数据...");
                } else {
                    // 阶段3成功：设备升级成功
                    Logger.i(TAG, "【阶段4-成功】设备升级成功");
                    // The elapsed time is measured from transferStartTime, so it includes the
                    // transfer, the device reboot and the reconnect.
                    Logger.i(TAG, String.format("【阶段4-统计】总大小: %d bytes, 完成时间: %.2f秒", 
                        fileSize, (System.currentTimeMillis() - transferStartTime) / 1000.0));
                    
                    // Clearing the flag here makes the 30-second reconnect timeout do nothing when
                    // it fires.
                    awaitingUpgradeResult = false;
                    reportProgress(100, "UPGRADE_COMPLETE_SUCCESS");
                    
                    // 延迟结束流程
                    mainHandler.postDelayed(new Runnable() {
                        // The finish callback is posted 1500 ms after the success progress, so the
                        // listener gets progress 100 before otaPushFinish.
                        @Override
                        public void run() {
                            reportFinish();
                        }
                    }, 1500); // 延迟1500ms
                }
                
            } else {
                // 错误处理：区分第二阶段（传输失败）和第三阶段（升级失败）
                String statusDescription = describeStatus(status);
                
                // Before the upgrade-result phase, every non-zero status except 12 ends the
                // transfer with an upgrade-failure error.
                if (!isPhase3) {
                    // 第二阶段：设备拒绝接受固件推送
                    Logger.e(TAG, String.format("【阶段2-拒绝】设备拒绝固件推送: status=%d, 原因: %s", status, statusDescription));
                    
                    // 特殊处理：G101设备切换到OTA模式（不算真正错误）
                    if (status == 12) {
                        // Status 12 returns without any callback and leaves transferring set, so
                        // the flow waits for the device's next message.
                        Logger.i(TAG, "【设备模式】G101设备准备进入OTA模式");
                        // 不上报错误
                        return;
                    }
                    
                    reportError(OtaModels.OtaError.OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL);
                } else {
                    // 第三阶段：设备升级失败  
                    Logger.e(TAG, String.format("【阶段4-失败】设备升级失败: status=%d, 原因: %s", status, statusDescription));
                    
                    // A failed upgrade is sent as progress 100 with an UPGRADE_COMPLETE_FAILED
                    // message and then finished, not reported as an error; the listener sees only
                    // the integer 100.
                    awaitingUpgradeResult = false;
                    reportProgress(100, "UPGRADE_COMPLETE_FAILED:" + status + ":" + statusDescription);
                    
                    // 延迟结束流程
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reportFinish();
                        }
                    }, 2000); // 延迟2秒
                }
            }
            
        } catch (Exception e) {
            Logger.e(TAG, "【响应异常】处理固件推送响应异常: " + e.getMessage(), e);
            Logger.e(TAG, String.format("【原始数据】响应数据: %s", hexPreview(response)));
            reportError(OtaModels.OtaError.OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL);
        }
    }

    /**
     * 处理设备的数据包请求（单线程版本）
     */
    public final void handlePackDataRequest(byte[] response) {
        // Each command-52 request names a uid, an offset and a length; a request for another uid
        // is ignored without touching the running thread.
        try {
            // 使用标准解析器处理响应
            PackDataRequest request = new PackDataRequest(response);
            long uid = request.getUid();
            long offset = request.getOffset();
            long length = request.getLength();

            // 验证UID
            if (uid != transferUid) {
                Logger.w(TAG, String.format("【UID不匹配】期望: 0x%08X, 收到: 0x%08X", transferUid, uid));
                return;
            }

            // 启动或重启传输线程
            long endOffset = (length > 0 && length <= fileSize) ? length : fileSize;
            // The length is passed on as the absolute end position; a zero or oversized length
            // means the file end. For example, length 4000 with a 10000-byte file gives an end of
            // 4000, while length 0 gives 10000.
            startTransferThread(offset, endOffset);

            // 检查传输是否已经完成
            synchronized (lock) {
                // This runs just after the new thread starts, so it sees only bytes already
                // recorded, such as those of a request that arrives after the whole file was sent.
                if (transferredBytes >= fileSize) {
                    Logger.i(TAG, "【阶段2-完成】数据传输100%，等待设备确认");
                    reportProgress(100, "TRANSFER_COMPLETE_WAITING");
                }
            }

        } catch (Exception e) {
            Logger.e(TAG, "【步骤2异常】处理52请求异常: " +  e.getMessage(), e);
            reportError(OtaModels.OtaError.OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL);
        }
    }


    /**
     * 处理传输完成响应（阶段3验证）
     */
    public final void handleTransferEnd(byte[] response) {
        // Command 51 is the device's verdict on the data transfer; its success sets
        // transferConfirmed, which moves later command-50 replies into the upgrade-result phase.
        try {
            // 输出Raw数据信息
            Logger.i(TAG, "【步骤3】收到设备传输结束通知 - receive 51");
            Logger.d(TAG, String.format("【数据详情】数据长度: %d bytes, 内容: %s", response.length, hexPreview(response)));
            
            // Once a transfer is confirmed, repeated 51 replies are only logged, so success
            // progress is reported once per transfer.
            if (!transferConfirmed) {
                // Throwing sends short or mismatched replies to the catch block, which reports a
                // device upgrade failure.
                if (response.length < 7) {
                    Logger.e(TAG, String.format("【数据不足】数据长度不足，期望>=7字节，实际: %d字节", response.length));
                    throw new Exception("数据长度不足");
                }
                
                // 解析命令类型
                int commandType = TntBleCommUtils.a().b(response, 1);
                Logger.d(TAG, String.format("【命令验证】期望命令类型: %d, 实际命令类型: %d", 51, commandType));
                
                // The command is checked again because this method is public and may be called
                // without going through handleBleResponse.
                if (commandType != 51) {
                    Logger.e(TAG, String.format("【命令不匹配】期望: %d, 实际: %d", 51, commandType));
                    throw new Exception("命令类型不匹配");
                }
                
                Logger.d(TAG, "【解析开始】开始解析AppFotaPackFinishRsp");
                AppFotaPackFinishRsp resp = new AppFotaPackFinishRsp(response);
                Logger.d(TAG, "【解析完成】AppFotaPackFinishRsp解析成功");
                
                long uid = resp.getUid();
                int status = resp.getStatus();
                
                Logger.i(TAG, String.format("【设备通知】UID: 0x%08X, Status: %d", uid, status));
                Logger.d(TAG, String.format("【UID对比】期望: 0x%08X, 收到: 0x%08X", transferUid, uid));
                
                // 验证UID
                if (uid != transferUid) {
                    // A reply for another uid is ignored without an error, and transferConfirmed
                    // stays false.
                    Logger.w(TAG, String.format("【UID不匹配】期望: 0x%08X, 收到: 0x%08X", transferUid, uid));
                    return;
                }
                
                // Status 0 clears transferring, so a new start is allowed even while the owner is
                // still waiting for the upgrade result.
                if (status == 0) {
                    transferConfirmed = true;
                    transferring.set(false);
                    Logger.i(TAG, "【步骤3完成】设备确认传输成功！设备将重启开始升级");
                    reportProgress(100, "UPGRADE_COMPLETE_SUCCESS");
                } else {
                    Logger.e(TAG, String.format("【步骤3失败】设备报告传输失败: status=%d", status));
                    Logger.e(TAG, String.format("【错误详情】%s", describeStatus(status)));
                    reportError(OtaModels.OtaError.OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL);
                }
            } else {
                Logger.w(TAG, "【重复处理】已经收到过51确认，跳过重复处理");
            }
            
        } catch (Exception e) {
            Logger.e(TAG, String.format("【步骤3异常】处理设备传输结束通知异常: %s", e.getMessage()), e);
            Logger.e(TAG, String.format("【异常堆栈】%s", Log.getStackTraceString(e)));
            Logger.e(TAG, String.format("【原始数据】响应数据: %s", hexPreview(response)));
            reportError(OtaModels.OtaError.OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL);
        }
    }

    /**
     * 报告进度（带防抖）
     * 设备重启通知总是发送，不受防抖限制
     */
    public final void reportProgress(int progress, String message) {
        // The time is taken before the lock, so the debounce measures from the moment this call
        // was made.
        long currentTime = System.currentTimeMillis();
        Thread.currentThread().getName();

        synchronized (lock) {
        }

        // 检查是否是设备重启相关消息（这些消息总是要发送）
        boolean isRestartMessage =
            message != null && (message.equals("DEVICE_RESTARTING")
                    || message.equals("TRANSFER_COMPLETE_WAITING")
                    || message.equals("WAITING_UPGRADE_RESULT")
                    || message.equals("RECONNECTING_DEVICE"));
        
        // 检查是否是重连请求消息（这些消息总是要发送）
        boolean isReconnectMessage =
            message != null && message.startsWith("REQUEST_RECONNECT");
        
        // 检查是否是成功/失败消息（这些消息总是要发送）
        boolean isSuccessMessage =
            message != null && message.startsWith("UPGRADE_COMPLETE_SUCCESS");
        // Success, failure and reconnect messages do not pass the debounce but still reach the
        // listener; only restart-type messages also update lastProgress and get logged.
        boolean isFailedMessage =
            message != null && message.startsWith("UPGRADE_COMPLETE_FAILED");

        boolean shouldProcess;
        synchronized (lock) {
            // 防抖检查
            shouldProcess = isRestartMessage || (lastProgress != progress && (currentTime - lastProgressTime) >= 200);

            if (shouldProcess) {
                if (isRestartMessage) {
                    Logger.i(TAG, String.format("【状态更新】%s", message));
                } else {
                    // 只在特定进度点输出日志，减少频率
                    if (progress % 20 == 0 || progress == 100) {
                        Logger.i(TAG, String.format("【传输进度】%d%%", progress));
                    }
                }

                lastProgress = progress;
                lastProgressTime = currentTime;
            }
        }

        // 在主线程中回调
        boolean shouldCallback =
            shouldProcess || isReconnectMessage || isSuccessMessage || isFailedMessage;

        // Only the integer reaches the listener; the message only decides logging and whether the
        // debounce is bypassed.
        if (shouldCallback && listener != null) {
            mainHandler.post(() -> {
                listener.otaPushProgress(progress);
            });
        }
    }


    /**
     * 报告错误
     */
    public final void reportError(OtaModels.OtaError error) {
        // Errors are not debounced, and cancelled is not set, so a running worker thread keeps
        // going unless it is the caller.
        Logger.e(TAG, "【传输错误】" + error);
        transferring.set(false);

        if (listener != null) {
            // 使用Handler确保在主线程回调
            mainHandler.post(() -> {
                listener.otaPushError(error);
            });
        }
    }

    /**
     * 报告完成
     */
    public final void reportFinish() {
        Logger.i(TAG, "【传输完成】固件传输流程结束");
        // transferring is cleared here too, because the finish follows the upgrade-result phase,
        // in which no data thread should still be running.
        transferring.set(false);
        if (listener != null) {
            // 使用Handler确保在主线程回调
            mainHandler.post(() -> {
                listener.otaPushFinish();
            });
        }
    }

    /**
     * 启动传输线程（单线程）
     * 按照设备请求的范围顺序发送数据包
     */
    public final void startTransferThread(final long offset, final long length) {
        // 使用synchronized防止并发创建线程
        synchronized (lock) {
            // 停止之前的传输线程
            if (transferThread != null && transferThread.isAlive()) {
                // A new pack request supersedes any thread still sending, so only one worker
                // writes packets at a time.
                Logger.w(TAG, "【线程管理】停止之前的传输线程: " + transferThread.getName());
                transferThread.interrupt();
                try {
                    // The wait releases the lock for at most 1000 ms. The new thread is started
                    // whether or not the old one has ended.
                    lock.wait(1000); // 等待1秒让旧线程结束
                } catch (InterruptedException e) {
                    Logger.w(TAG, "【线程管理】等待线程结束被中断");
                }
            }
            
            // 创建新的传输线程
            transferThread = new Thread(() -> {
            // Everything below runs on the new worker thread; offset and length are captured from
            // the request that started it.
            String threadName = Thread.currentThread().getName();
            Logger.i(TAG, String.format("【线程管理】启动传输线程: %s, 范围: %d-%d", 
                threadName, offset, length));

            RandomAccessFile raf = null;
            try {
                // 初始化传输参数
                long currentOffset = offset;
                long endOffset = length;
                // Each worker opens its own read handle, so an interrupted old thread and a new
                // one never share a file position.
                raf = new RandomAccessFile(filePath, "r");

                // 定位到起始位置
                if (currentOffset != 0) {
                    raf.seek(currentOffset);
                }

                // 循环传输：直到达到尾部length或用户取消
                byte[] buffer = new byte[80]; // 每包最多80字节
                int packetCount = 0;
                long lastProgressLogTime = System.currentTimeMillis();

                Logger.i(TAG, String.format("【开始传输】起始位置: %d, 结束位置: %d, 文件大小: %d",
                    currentOffset, endOffset, fileSize));

                // With an empty file the loop never runs, so the progress division by fileSize is
                // never reached with zero.
                while (currentOffset < fileSize && !cancelled.get()) {
                    packetCount++;

                    // 每5秒报告一次发送进度，帮助调试
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastProgressLogTime >= 5000) {
                        Logger.i(TAG, String.format("【传输状态】已发送 %d 个数据包, " +
                                "位置: %d/%d (%.1f%%)",
                            packetCount, currentOffset, fileSize,
                            (currentOffset * 100.0) / fileSize));
                        lastProgressLogTime = currentTime;
                    }

                    // 边界检查
                    if (endOffset > 0 && currentOffset >= endOffset) {
                        // The end position is exclusive: with an end of 4000, bytes 0 to 3999 are
                        // sent and the loop stops at 4000.
                        Logger.d(TAG, String.format("【传输边界】[%s] 到达请求边界: %d/%d", threadName, currentOffset, endOffset));
                        break;
                    }

                    // 一次最多读80字节
                    int maxRead = buffer.length;
                    int toRead = maxRead;

                    // 严格限制到请求的结束位置
                    if (endOffset > 0 && (currentOffset + maxRead) > endOffset) {
                        // Trims the chunk to the end position, e.g. at offset 3960 with an end of
                        // 4000 only 40 bytes are read.
                        toRead = (int) (endOffset - currentOffset);
                    }

                    // 不超过文件边界
                    if (currentOffset + toRead > fileSize) {
                        // Also trims to the file size, so a read never asks for bytes past the end
                        // of the file.
                        toRead = (int) (fileSize - currentOffset);
                    }

                    int readBytes = raf.read(buffer, 0, toRead);
                    // A read of zero or fewer bytes means the file ended early and stops the loop
                    // without an error.
                    if (readBytes <= 0) {
                        break; // 文件结束
                    }

                        // 构建并发送数据包
                        byte[] packetData = BlePacketBuilder.build(
                            TntBleCommUtils.a().c(3),
                            TntBleCommUtils.a().a(currentOffset),  // offset
                            TntBleCommUtils.a().c(readBytes),      // length
                            Arrays.copyOf(buffer, readBytes) // payload
                        );

                        // 确保数据包完整发送（重试机制）
                        boolean sendSuccess = false;
                        // One chunk is tried at most six times: the first attempt plus five
                        // retries, each after a 50 ms pause.
                        int retryCount = 0;

                        while (!sendSuccess) {
                            // 发送当前数据包
                            sendSuccess = bleSender.sendPacket(packetData);

                            if (sendSuccess) {
                                Logger.v(TAG, String.format("【BLE成功】数据包发送成功, 位置: %d, 大小: %d",
                                    currentOffset, readBytes));
                            } else {
                                // 检查连接状态和重试
                                if (!bleSender.isOk()) {
                                    // The connection is checked before each retry, so a lost link
                                    // fails right away with a disconnect error instead of using up
                                    // the retries.
                                    Logger.e(TAG, "【BLE错误】BLE连接断开，传输失败");
                                    reportError(OtaModels.OtaError.OTA_PUSH_ERROR_BT_DISCONNECT);
                                    raf.close();
                                    return;
                                }
                                retryCount++;
                                Logger.w(TAG, String.format("【BLE重试】数据包发送失败，重试第 %d 次, 位置: %d",
                                    retryCount, currentOffset));

                                if (retryCount > 5) { // 最多重试5次
                                    Logger.e(TAG, String.format("【BLE错误】发送数据包失败，超过重试次数(%d), 位置: %d",
                                        retryCount, currentOffset));
                                    reportError(OtaModels.OtaError.OTA_PUSH_ERROR_SEND_BLE_FAIL);
                                    raf.close();
                                    return;
                                }

                                // 短暂等待后重试
                                try {
                                    Thread.sleep(50); // 等待50ms后重试
                                } catch (InterruptedException e) {
                                    Logger.w(TAG, "【BLE中断】传输被中断");
                                    // Returning here skips the rest of the loop; the finally block
                                    // still closes the file and clears the thread reference.
                                    return;
                                }
                        }
                    }

                        // 更新传输进度
                        synchronized (lock) {
                            // The offset and transferredBytes advance only after a chunk has been
                            // sent, so transferredBytes counts bytes handed to the sender.
                            currentOffset += readBytes;
                        transferredBytes = currentOffset; // 同步更新transferredBytes
                        Logger.v(TAG, String.format("[传输详情][%s] 发送数据包: %d bytes, 位置: %d, 总计: %d/%d bytes", 
                                threadName, readBytes, currentOffset, transferredBytes, fileSize));

                        // 监控进度
                        int progress = (int) ((currentOffset * 100) / fileSize);
                        // Progress is the integer percentage, e.g. 5000 of 20000 bytes gives 25;
                        // reportProgress may drop it through its 200 ms debounce.
                        reportProgress(progress, null);

                        // 检查是否完成
                        if (currentOffset >= fileSize) {
                            // Reaching the file end only stops the loop; the device is expected to
                            // follow with its command-51 reply.
                            Logger.i(TAG, String.format("【传输完成】[%s] 到达文件末尾，准备发送完成命令", threadName));
                            break;
                        }
                    }

                    // 计算速度
                    long currentTimeForSpeed = System.currentTimeMillis();
                    // These sample fields are read and written outside the lock, and only the
                    // worker thread uses them.
                    long timeSinceLastSample = currentTimeForSpeed - lastSpeedSampleTime;
                    
                    // 每500ms采样一次
                    if (timeSinceLastSample >= 500) {
                        // Example: 40960 bytes in a 500 ms window gives an instant speed of 80
                        // KB/s, and the average divides all bytes sent by the time since the
                        // start.
                        long bytesSinceLastSample = currentOffset - lastSpeedSampleBytes;
                        
                        // 计算瞬时速度（KB/s）
                        double instantSpeed = 0.0;
                        if (timeSinceLastSample > 0) {
                            instantSpeed = (bytesSinceLastSample / 1024.0) / (timeSinceLastSample / 1000.0);
                        }
                        
                        // 计算平均速度（整个传输过程）
                        double averageSpeed = 0.0;
                        long totalTime = currentTimeForSpeed - transferStartTime;
                        if (totalTime > 0) {
                            averageSpeed = (currentOffset / 1024.0) / (totalTime / 1000.0);
                        }
                        
                        // 通知速度回调
                        if (listener != null) {
                            final double finalInstantSpeed = instantSpeed;
                            final double finalAverageSpeed = averageSpeed;
                            mainHandler.post(() -> {
                                listener.otaPushSpeedUpdate(finalInstantSpeed, finalAverageSpeed);
                            });
                        }
                        
                        // 更新采样时间和字节数
                        lastSpeedSampleTime = currentTimeForSpeed;
                        lastSpeedSampleBytes = currentOffset;
                    }

                    // 微小延迟：避免过度占用资源
                    try {
                        // The 5 ms pause after each chunk also gives an interrupt a place to land,
                        // which ends the loop.
                        Thread.sleep(5); // 5ms延迟
                    } catch (InterruptedException e) {
                        break;
                    }
                }

                // 循环结束后关闭文件
                raf.close();

                // 记录最终传输位置
                synchronized (lock) {
                    // Recording the final position lets handlePackDataRequest tell from
                    // transferredBytes whether the file was sent in full.
                    transferredBytes = currentOffset;
                }

            } catch (Exception e) {
                Logger.e(TAG, String.format("【传输异常】[%s] 发送文件数据异常: %s", threadName, e.getMessage()), e);
                // Read errors, such as a file removed after the start, are reported as file
                // errors.
                reportError(OtaModels.OtaError.OTA_PUSH_ERROR_FILE_ERROR);
            } finally {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException ignored) {
                    }
                }
                // 清理线程引用
                synchronized (lock) {
                    // The reference is cleared only if no newer thread has replaced it, so a
                    // finishing old thread cannot detach a new one.
                    if (transferThread == Thread.currentThread()) {
                        Logger.i(TAG, String.format("【线程管理】清理传输线程: %s", threadName));
                        transferThread = null;
                    }
                    // Wakes a startTransferThread call that is waiting for this thread to end, so
                    // the new thread can start before the one-second limit.
                    lock.notifyAll();
                }
            }
        }, "FirmwareTransfer-" + System.currentTimeMillis());
            
            // Starting inside the lock means the new thread cannot run its finally block before
            // the reference has been assigned.
            transferThread.start();
            Logger.i(TAG, "【线程管理】传输线程已启动: " + transferThread.getName());
        }
    }
    
    /**
     * 获取状态码对应的错误描述
     */
    public static String describeStatus(int status) {
        // Turns a device status code into a readable reason for logs and for the failure message.
        switch (status) {
            case 0:
                return "Success";
            case 1:
                return "Upgrade failed";
            case 2:
                return "Version mismatch";
            case 3:
                return "Flash write failed";
            case 4:
                return "File too large";
            case 5:
                return "Too many attempts";
            case 6:
                return "Device is in USB drive mode";
            case 7:
                return "Device is recording";
            case 8:
                return "Not enough space on the device";
            case 9:
                return "Device is busy";
            case 10:
                return "G101 glasses: upgrade is only allowed while charging";
            case 11:
                return "G101 glasses: battery level is too low";
            case 12:
                return "G101 glasses: upgrade request received, switching to OTA_MODE";
            // 0xFF is matched as the int 255, which is how the status value must arrive for this
            // case to apply.
            case 0xFF:
                return "Wrong device mode (recorder is not in recording mode)";
            // Unknown codes are shown in decimal and hex, e.g. 20 gives "Unknown status code: 20
            // (0x14)".
            default:
                return String.format("Unknown status code: %d (0x%02X)", status, status);
        }
    }
    
    /**
     * 字节数组转十六进制字符串（调试用，最多显示前32字节）
     */
    public static String hexPreview(byte[] data) {
        // Null and empty arrays both give "[]", so callers can log an array without checking it
        // first.
        if (data == null || data.length == 0) {
            return "[]";
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // At most 32 bytes are shown; a 40-byte array prints its first 32 bytes followed by "...
        // (40 bytes total)".
        int maxBytes = Math.min(data.length, 32);
        
        for (int i = 0; i < maxBytes; i++) {
            if (i > 0) sb.append(" ");
            // Masking with 0xFF gives each byte a value from 0 to 255, e.g. -1 prints as FF.
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        
        if (data.length > 32) {
            sb.append(" ... (").append(data.length).append(" bytes total)");
        }
        
        sb.append("]");
        return sb.toString();
    }
}
