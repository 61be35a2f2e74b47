package cn.draridex.jiyi;

import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import java.util.Collections;

/**
 * The phone's microphone for tests. Robolectric's ShadowAudioRecord feeds PCM but leaves the
 * routed device unknown (native_getRoutedDeviceId answers 0, so getRoutedDevice() is null), and
 * PcmRecording stops on a route that is not the built-in microphone. This shadow takes
 * ShadowAudioRecord's place for the classes that use it: the input is routed to the device the
 * app prefers, and reads deliver a 440 Hz tone paced like a real 16 kHz microphone. Robolectric's
 * AudioDeviceInfoBuilder maps only output types, so builtInMicrophone() builds the input device.
 */
@Implements(AudioRecord.class)
public class ShadowPhoneMicrophone {
    /** Peak of the tone, out of 32767. */
    public static final int AMPLITUDE = 8_000;
    /** How long each read takes; by default as long as the audio it returns. */
    public static volatile long readMillis = -1;
    private static long samplesRead;

    @RealObject private AudioRecord record;

    /** The phone's built-in microphone as AudioManager lists it among the inputs. */
    public static AudioDeviceInfo builtInMicrophone() {
        Object port = Shadow.newInstanceOf("android.media.AudioDevicePort");
        ReflectionHelpers.setField(port, "mType", 0x80000004); // AudioSystem.DEVICE_IN_BUILTIN_MIC
        ReflectionHelpers.setField(port, "mAddress", "");
        ReflectionHelpers.setField(port, "mRole", 1); // AudioPort.ROLE_SOURCE
        ReflectionHelpers.setField(port, "mProfiles", Collections.emptyList());
        Object handle = Shadow.newInstanceOf("android.media.AudioHandle");
        ReflectionHelpers.setField(handle, "mId", 1);
        ReflectionHelpers.setField(port, "mHandle", handle);
        return ReflectionHelpers.callConstructor(AudioDeviceInfo.class, ClassParameter.from(port.getClass(), port));
    }

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        return 3_200;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected boolean native_setInputDevice(int deviceId) {
        return true;
    }

    @Implementation
    protected AudioDeviceInfo getRoutedDevice() {
        return record.getPreferredDevice();
    }

    @Implementation
    protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
        try {
            Thread.sleep(readMillis >= 0 ? readMillis : size / 16L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
        for (int i = 0; i < size; i++) {
            data[offset + i] = (short) (AMPLITUDE * Math.sin(2 * Math.PI * 440 * (samplesRead++) / 16_000.0));
        }
        return size;
    }
}
