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

/**
 * Vector arithmetic on speaker embeddings. Vectors are compared by cosine, so their length does
 * not matter, but normalized vectors are what the library stores.
 */
internal object VoiceprintMatching {
    // A speaker is named only when the best profile scores at least this and leads the next one
    // by the margin, so two similar voices in the library name nobody.
    private const val MATCH_SCORE = 0.6f
    private const val MATCH_MARGIN = 0.08f

    /**
     * Scales the vector to unit length; a zero vector stays as it is.
     */
    fun normalize(vector: List<Float>): List<Float> {
        val length = kotlin.math.sqrt(vector.sumOf { it.toDouble() * it }).toFloat()
        return if (length == 0f) vector else vector.map { it / length }
    }

    /**
     * The normalized mean of the vectors.
     */
    fun centroid(vectors: List<List<Float>>): List<Float> {
        val size = vectors.minOf { it.size }
        return normalize(List(size) { index -> vectors.sumOf { it[index].toDouble() }.toFloat() / vectors.size })
    }

    fun cosine(a: List<Float>, b: List<Float>): Float {
        var dot = 0.0
        var left = 0.0
        var right = 0.0
        for (index in 0 until minOf(a.size, b.size)) {
            dot += a[index].toDouble() * b[index]
            left += a[index].toDouble() * a[index]
            right += b[index].toDouble() * b[index]
        }
        return if (left == 0.0 || right == 0.0) 0f else (dot / kotlin.math.sqrt(left * right)).toFloat()
    }

    /**
     * Compares the centroid of a speaker's vectors with each profile of the current model and
     * returns the best one if it is clear enough, else null.
     */
    fun match(vectors: List<List<Float>>, profiles: List<VoiceprintProfile>): VoiceprintMatch? {
        if (vectors.isEmpty()) return null
        val center = centroid(vectors)
        val scored = profiles.filter { it.model == VOICEPRINT_MODEL && it.samples.isNotEmpty() }
            .map { it to cosine(center, centroid(it.samples)) }
            .sortedByDescending { it.second }
        val (profile, score) = scored.firstOrNull() ?: return null
        val margin = score - (scored.getOrNull(1)?.second ?: 0f)
        return VoiceprintMatch(profile, score, margin).takeIf { score >= MATCH_SCORE && margin >= MATCH_MARGIN }
    }
}
