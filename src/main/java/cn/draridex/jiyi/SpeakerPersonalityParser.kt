/*
 * Maps a JSON object's speaker and analysis strings into a SpeakerPersonality; a missing key
 * throws.
 */
package cn.draridex.jiyi

import org.json.JSONObject

internal val speakerPersonalityParser: (JSONObject) -> SpeakerPersonality = {
    SpeakerPersonality(it.getString("speaker"), it.getString("analysis"))
}
