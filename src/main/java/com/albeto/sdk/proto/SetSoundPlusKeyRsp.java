/*
 * Keeps the whole response as a hex string and derives a sound key from it. The key skips the
 * first six hex characters, is lowercased and has trailing zero pairs stripped; six characters or
 * fewer give an empty key. The command id is 0x82.
 */
package com.albeto.sdk.proto;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetSoundPlusKeyRsp extends BleResponse {
    public String rawHex;
    public SetSoundPlusKeyRsp(byte[] data, int offset) throws Exception {
        super(data);
        rawHex = BlePacketBuilder.toHexString(data);
    }
    /**
     * Removes only a trailing run of "00" pairs, so trimPadding("1f2e0000") returns "1f2e" and a
     * string of all zeros becomes empty.
     */
    public String trimPadding(String input) {
        Pattern pattern = Pattern.compile("(?:00)+$");
        Matcher matcher = pattern.matcher(input);

        // 找到末尾的 00 并去除
        if (matcher.find()) {
            return input.substring(0, matcher.start());
        }
        return input;
    }
    public String getSoundKey() {
        if (rawHex.length() > 6) {
            // 全部转成小写，并去掉末尾的00
            return trimPadding(rawHex.substring(6).toLowerCase());
        } else {
            return "";
        }
    }
    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "oriByteStr = [%s] SetSoundPlusKeyRsp{" +
                        "} ",
                rawHex);
    }
    @Override
    public int getCommandId() {
        return 0x82;
    }
}
