package cn.draridex.jiyi

import com.github.axet.lamejni.Lame

class ConstantBitrateLame : Lame() {
    companion object {
        /**
         * Loaded with the class, before any openCbr call.
         */
        init { System.loadLibrary("jiyi_mp3_config") }
    }
    external fun openCbr(channels: Int, sampleRate: Int, bitrate: Int, quality: Int)
}
