/*
 * Holds one outgoing command: its payload, the response codes it waits for, an optional listener,
 * whether a reply is expected, a sent flag, and a creation time checked against a fixed 1000 ms
 * timeout. Arrays are stored as passed, not copied.
 */
package com.albeto.sdk.proto;

public class PendingCmd {
    /**
     * 期待的响应码集合
     */
    public final int[] expectedCodes;

    /**
     * 监听器（可选）
     */
    public final BleCallbacks.Callback listener;

    /**
     * 发送的数据
     */
    public final byte[] payload;

    public long timestamp;

    public final boolean responseExpected;
    /**
     * 是否已发送
     */
    public boolean sent = false;
    public final static long TIMEOUT_MS = 1000;
    public PendingCmd(int[] expectedCodes, byte[] payload, boolean responseExpected
            , BleCallbacks.Callback listener) {
        this.expectedCodes = expectedCodes;
        this.listener = listener;
        this.payload = payload;
        this.timestamp = System.currentTimeMillis();
        this.responseExpected = responseExpected;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public BleCallbacks.Callback getListener() {
        return listener;
    }

    public int[] getExpectedCodes() {
        return expectedCodes;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isResponseExpected() {
        return responseExpected;
    }

    /**
     * The window runs from timestamp, which setTimestamp can move. With timestamp 5000 and a clock
     * of 6000 the difference is exactly 1000, so the command already counts as timed out.
     */
    public boolean isTimedOut() {
        return System.currentTimeMillis() - timestamp >= TIMEOUT_MS;
    }
    public boolean isSent(){
        return this.sent;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Payload-only form: expected codes {-1}, a reply expected, and no listener.
     */
    public PendingCmd(byte[] payload) {
        this(new int[]{-1}, payload, true,null);
    }
}
