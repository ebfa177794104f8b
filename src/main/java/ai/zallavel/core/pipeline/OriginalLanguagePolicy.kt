package ai.zallavel.core.pipeline

import ai.zallavel.core.rename.normalizedLanguageCode

/**
 * The original-language policy for the audio question.
 */
object OriginalLanguagePolicy {
    /**
     * The title's normalized original language when it differs from the
     * preferred language and the content-category gate allows original
     * audio; null otherwise (empty and "und" count as absent).
     */
    fun acceptedOriginal(
        tmdbOriginalLanguage: String?,
        preferredLanguage: String,
        isAnime: Boolean,
        animeAllowsOriginal: Boolean,
        foreignAllowsOriginal: Boolean,
    ): String? {
        val original = tmdbOriginalLanguage?.normalizedLanguageCode ?: return null
        // "und" means undetermined, so it is treated like a missing language.
        if (original.isEmpty() || original == "und") return null
        // When the original matches the preference there is no separate original to accept, so the
        // result is null.
        if (original == preferredLanguage.normalizedLanguageCode) return null
        // Anime titles use the anime gate and every other title uses the foreign gate.
        return if (if (isAnime) animeAllowsOriginal else foreignAllowsOriginal) original else null
    }

    /** Normalizes [track] and compares it with [isIn] as given; 'yue' and 'zh' are accepted for 'cn'. */
    fun audio(track: String, isIn: String): Boolean {
        val code = track.normalizedLanguageCode
        // isIn is compared exactly as given without normalizing it, so callers must pass a
        // normalized code.
        if (code == isIn) return true
        if (isIn == "cn" && (code == "yue" || code == "zh")) return true
        return false
    }
}
