/*
 * Shared protocol constants: a port number and two groups of command and result codes, all
 * implicitly public static final because they are interface fields.
 */
package com.albeto.sdk.proto;

public interface ProtoConfig {

    int port = 8081;

    interface ResultCodes {
        int result1 = 0x01;
        int result3 = 0x03;

        int result11 = 0x0b;
        int result12 = 0x0c;
        int result15 = 0x0f;

        int result14 = 0x0e;
        int result16 = 0x10;

        int result20 = 0x14;
        int result21 = 0x15;

        int result100 = 0x64;
        int result101 = 0x65;
    }

    /**
     * Each name ends in the decimal form of its hex value, for example cmd22 is 0x16.
     */
    interface CmdCodes {
        int cmd0 = 0x00;
        int cmd1 = 0x01;
        int cmd2 = 0x02;
        int cmd3 = 0x03;
        int cmd5 = 0x05;
        int cmd11 = 0x0b;
        int cmd12 = 0x0c;
        int cmd13 = 0x0d;
        int cmd15 = 0x0f;

        int cmd14 = 0x0e;

        int cmd16 = 0x10;


        int cmd21 = 0x15;
        int cmd22 = 0x16;

        int cmd4 = 0x04;

        int cmd100 = 0x64;
        int cmd101 = 0x65;
    }

}
