package cn.draridex.jiyi

import com.github.axet.lamejni.Lame

class ConstantBitrateLame : Lame() {
    companion object {
        /**
         * Loaded with the class, before any openCbr call. Load failure is caught; call
         * available() before openCbr, or it throws UnsatisfiedLinkError.
         */
        private val loaded = runCatching { System.loadLibrary("jiyi_mp3_config") }.isSuccess
        fun available() = loaded
    }
    external fun openCbr(channels: Int, sampleRate: Int, bitrate: Int, quality: Int)
}
