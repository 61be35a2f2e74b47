/*
 * Keeps one account's voiceprint library as a JSON object in its own preferences file. Every call
 * rereads the stored value, applies one change and commits synchronously, so callers run it off
 * the main thread. Changes to the profiles raise the revision, which makes records recognised
 * under an older revision eligible again.
 */
package cn.draridex.jiyi

import android.content.Context
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class VoiceprintStore(context: Context, owner: String) {
    private val preferences = context.getSharedPreferences(
        if (owner.isBlank()) "voiceprints" else "voiceprints-$owner",
        Context.MODE_PRIVATE
    )

    @Synchronized
    fun read(): VoiceprintLibrary = preferences.getString("library", null)
        ?.let { runCatching { fromJson(JSONObject(it)) }.getOrNull() }
        ?: VoiceprintLibrary()

    /**
     * A name whose identity is already in the library adds the samples to that profile; any other
     * name starts a new profile.
     */
    @Synchronized
    fun enroll(name: String, vectors: List<List<Float>>): VoiceprintLibrary {
        require(vectors.isNotEmpty())
        val library = read()
        val existing = library.profiles.firstOrNull { nameIdentity(it.name) == nameIdentity(name) && it.model == VOICEPRINT_MODEL }
        val profiles = if (existing == null) {
            library.profiles + VoiceprintProfile(UUID.randomUUID().toString(), name, samplesForEnrollment(emptyList(), vectors))
        } else {
            library.profiles.map { if (it.id == existing.id) it.copy(name = name, samples = samplesForEnrollment(it.samples, vectors)) else it }
        }
        return write(library.copy(revision = library.revision + 1, profiles = profiles))
    }

    @Synchronized
    fun rename(id: String, name: String): VoiceprintLibrary {
        val library = read()
        return write(library.copy(revision = library.revision + 1, profiles = library.profiles.map { if (it.id == id) it.copy(name = name.trim()) else it }))
    }

    @Synchronized
    fun delete(id: String): VoiceprintLibrary {
        val library = read()
        return write(library.copy(revision = library.revision + 1, profiles = library.profiles.filterNot { it.id == id }))
    }

    @Synchronized
    fun enabled(value: Boolean): VoiceprintLibrary = write(read().copy(enabled = value))

    /**
     * Stored only while revision is still the library's, so a result computed against profiles
     * that changed meanwhile is not remembered.
     */
    @Synchronized
    fun completed(recordId: String, signature: String, revision: Long): VoiceprintLibrary {
        val library = read()
        if (library.revision != revision) return library
        return write(library.copy(completed = library.completed + (recordId to signature)))
    }

    private fun write(library: VoiceprintLibrary): VoiceprintLibrary {
        check(preferences.edit().putString("library", toJson(library).toString()).commit())
        return library
    }

    /**
     * The newest twelve unit-length vectors are kept.
     */
    private fun samplesForEnrollment(samples: List<List<Float>>, vectors: List<List<Float>>): List<List<Float>> =
        (samples + vectors.map(VoiceprintMatching::normalize)).takeLast(12)

    private fun toJson(library: VoiceprintLibrary): JSONObject = JSONObject()
        .put("revision", library.revision)
        .put("enabled", library.enabled)
        .put("profiles", JSONArray().apply {
            library.profiles.forEach { profile ->
                put(JSONObject().put("id", profile.id).put("name", profile.name).put("model", profile.model)
                    .put("samples", JSONArray().apply { profile.samples.forEach { sample -> put(JSONArray(sample.map(Float::toDouble))) } }))
            }
        })
        .put("completed", JSONObject(library.completed))

    private fun fromJson(json: JSONObject): VoiceprintLibrary {
        val profiles = json.optJSONArray("profiles") ?: JSONArray()
        val completed = json.optJSONObject("completed") ?: JSONObject()
        return VoiceprintLibrary(
            revision = json.optLong("revision"),
            enabled = json.optBoolean("enabled", true),
            profiles = List(profiles.length()) { index ->
                val profile = profiles.getJSONObject(index)
                val samples = profile.getJSONArray("samples")
                VoiceprintProfile(
                    profile.getString("id"),
                    profile.getString("name"),
                    List(samples.length()) { sample ->
                        val values = samples.getJSONArray(sample)
                        List(values.length()) { values.getDouble(it).toFloat() }
                    },
                    profile.optString("model", VOICEPRINT_MODEL)
                )
            },
            completed = completed.keys().asSequence().associateWith { completed.getString(it) }
        )
    }
}
