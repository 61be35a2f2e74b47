/*
 * Parses one response of command 0x3D. The value read at offset 3 decides the layout: zero means a
 * reason at offset 7, and anything else means a chunk with total, index and length at offsets 7 to
 * 9 and payload from offset 10.
 */
package com.albeto.sdk.proto;

import com.tinnotech.penblesdk.utils.TntBleCommUtils;

public class SyncStatFileRsp extends BleResponse {

    public int total;
    public int index;
    public int dataLength;
    public byte[] data;
    public int date = 0;
    public int reason = -1;
    public SyncStatFileRsp(byte[] data) throws Exception {
        super(data);
        try {
            // A NumberFormatException is logged and leaves date at 0, which sends the packet down
            // the reason branch.
            date = (int) TntBleCommUtils.a().d(data, 3);
        } catch (NumberFormatException e) {
            BleLog.error(tag, e);
        }
        // When date is 0, total, index and dataLength stay 0 and data stays null; otherwise reason
        // stays -1.
        if (date == 0) {
            reason = TntBleCommUtils.a().a(data, 7);
        } else {
            total = TntBleCommUtils.a().a(data, 7);
            index = TntBleCommUtils.a().a(data, 8);
            dataLength = TntBleCommUtils.a().a(data, 9);
            // The parameter data shadows the field here, so this.data is the chunk copy and plain
            // data is the packet.
            this.data = new byte[dataLength];
            try {
                // If the packet is shorter than 10 + dataLength, nothing is copied and the
                // response reports no data.
                System.arraycopy(data, 10, this.data, 0, dataLength);
            } catch (Exception e) {
                BleLog.warn(tag, e);
                dataLength = 0;
                this.data = new byte[0];
            }
        }

    }

    public int getDataLength() {
        return dataLength;
    }

    public byte[] getData() {
        return data;
    }

    public int getDate() {
        return date;
    }

    public int getIndex() {
        return index;
    }

    public int getReason() {
        return reason;
    }

    public int getTotal() {
        return total;
    }

    @Override
    public String toString() {
        return "SyncStatFileRsp{" +
                "date=" + date +
                ", total=" + total +
                ", index=" + index +
                ", dataLength=" + dataLength +
                ", reason=" + reason +
                '}';
    }

    @Override
    public int getCommandId() {
        return 0x3D;
    }
}
