package cn.draridex.jiyi

const val VOICEPRINT_ASSET = "voiceprint/camplus-zh-en-advanced.onnx"

/**
 * Speaker model name paired with the SHA-256 hex string below.
 * Profiles with a different model are ignored by matching and enrollment.
 */
internal const val VOICEPRINT_MODEL = "camplus-zh-en-advanced-16k-v1"

/**
 * Expected hex SHA-256 digest for VOICEPRINT_ASSET.
 */
internal const val VOICEPRINT_MODEL_SHA256 =
    "aa3cfc16963a10586a9393f5035d6d6b57e98d358b347f80c2a30bf4f00ceba2"
