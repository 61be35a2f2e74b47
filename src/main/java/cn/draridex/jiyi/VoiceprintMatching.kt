package cn.draridex.jiyi

/**
 * Speaker model name paired with the SHA-256 hex string below.
 */
internal const val VOICEPRINT_MODEL = "camplus-zh-en-advanced-16k-v1"

internal const val VOICEPRINT_MODEL_SHA256 =
    "aa3cfc16963a10586a9393f5035d6d6b57e98d358b347f80c2a30bf4f00ceba2"
