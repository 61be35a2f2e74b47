package cn.draridex.jiyi

import org.json.JSONObject

/** Parses a saved chat attachment through [ChatAttachment.Companion.fromJson]. */
private class RecorderViewModelAttachmentParser(
    private val companion: ChatAttachment.Companion
) : (JSONObject) -> ChatAttachment {
    /**
     * Lets the companion's parser be passed where a JSONObject function is expected.
     */
    override fun invoke(json: JSONObject): ChatAttachment = companion.fromJson(json)
}
