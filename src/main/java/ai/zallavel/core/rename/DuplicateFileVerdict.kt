package ai.zallavel.core.rename

sealed class DuplicateFileVerdict {
    /** The source is deemed better than the existing destination file. */
    data object ReplaceIncumbent : DuplicateFileVerdict()

    /** The destination file is deemed better than the source file. */
    data object KeepIncumbent : DuplicateFileVerdict()

    /** No safe verdict is possible. Carries a human-readable reason. */
    data class Refuse(val reason: String) : DuplicateFileVerdict()

    /**
     * The decisive comparison signals read from a media container.
     * A missing width or an empty language list simply contributes no signal to the verdict.
     */
    data class Traits(
        var width: Int?,
        var audioLanguages: List<String>,
    ) {
        /** Coarse resolution bucket (1=sub-SD … 4=UHD) from the real frame width, or null. */
        val resolutionTier: Int?
            get() = width?.takeIf { it > 0 }?.let {
                // Thresholds sit below the nominal widths so cropped frames keep their tier, e.g.
                // 3840 and 3600 both give 4, 1280 gives 2.
                when {
                    it >= 3600 -> 4      // UHD / 2160p / 4K
                    it >= 1700 -> 3      // 1920×1080-ish and above (HD)
                    it >= 1200 -> 2      // 720p-ish
                    else -> 1            // SD
                }
            }
    }

    /**
     * Each step returns only on a definite difference, so weaker signals are reached only when
     * stronger ones tie or are unknown.
     */
    companion object {
        /**
         * @param incomingName        the file that's arriving
         * @param incomingSize        its size in bytes
         * @param incumbentName       the file already sitting at the destination
         * @param incumbentSize       the destination's size in bytes
         * @param incomingTraits      real-header signals for the incoming file (may be null)
         * @param incumbentTraits     real-header signals for the incumbent (may be null)
         * @param requiredAudioLanguage  language code whose presence is the strongest
         *                               tie-breaker, or null if none is configured
         *
         * Decision order (strongest signal first):
         *  1. **Required audio track present** (when a language is configured and both
         *     sides' audio tracks were readable) — keep the file that HAS that track.
         *  2. Resolution bucket from traits, else from the filename — keep the higher quality.
         *  3. Filename source tier — keep the higher one.
         *  4. Size — keep the bigger file.
         *  5. Unreadable size or both files empty → [Refuse] rather than a coin-flip.
         */
        fun resolve(
            incomingName: String,
            incomingSize: Long?,
            incumbentName: String,
            incumbentSize: Long?,
            incomingTraits: Traits? = null,
            incumbentTraits: Traits? = null,
            requiredAudioLanguage: String? = null,
        ): DuplicateFileVerdict {
            // 1. The single highest-value signal: does it have the audio we want?
            requiredAudioLanguage?.getNormalizedLanguageCode()?.let { needed ->
                val incomingHas = hasAudio(needed, incomingTraits)
                val incumbentHas = hasAudio(needed, incumbentTraits)
                // A null on either side means unknown, and a match means no difference, so both
                // fall through to resolution.
                if (incomingHas != null && incumbentHas != null && incomingHas != incumbentHas) {
                    return if (incomingHas) ReplaceIncumbent else KeepIncumbent
                }
            }

            // 2. Real resolution first, falling back to the quality named in the filename.
            val incomingRes = incomingTraits?.resolutionTier ?: VideoQuality.detect(incomingName)?.sortOrder
            // The trait tier wins even when the filename says otherwise; the filename is used only
            // when traits are missing or width is unusable.
            val incumbentRes = incumbentTraits?.resolutionTier ?: VideoQuality.detect(incumbentName)?.sortOrder
            // Traits tiers (1..4) are compared with VideoQuality sortOrder when only one side has
            // traits, so both scales must agree for mixed comparisons to hold.
            if (incomingRes != null && incumbentRes != null && incomingRes != incumbentRes) {
                return if (incomingRes > incumbentRes) ReplaceIncumbent else KeepIncumbent
            }

            // 3. Filename source tier.
            val incomingSource = VideoSource.detect(incomingName)?.sortOrder
            val incumbentSource = VideoSource.detect(incumbentName)?.sortOrder
            // Only a difference decides; an unknown source on either side defers to size.
            if (incomingSource != null && incumbentSource != null && incomingSource != incumbentSource) {
                return if (incomingSource > incumbentSource) ReplaceIncumbent else KeepIncumbent
            }

            // 4. Size as the tiebreaker.
            return if (incomingSize != null && incumbentSize != null) {
                when {
                    // Two empty files give no basis to choose, so refuse instead of falling
                    // through to KeepIncumbent.
                    incomingSize == 0L && incumbentSize == 0L -> Refuse(
                        "Both source and destination files are empty (0 bytes) — refusing to delete either"
                    )
                    // Equal non-zero sizes fall to KeepIncumbent, so a tie never replaces the file
                    // already in place.
                    incomingSize > incumbentSize -> ReplaceIncumbent
                    else -> KeepIncumbent
                }
            } else {
                // Only the first unreadable side is named; when both sizes are null the incoming
                // name is reported.
                Refuse("Cannot read the size of ${if (incomingSize == null) incomingName else incumbentName}, refusing to delete either file")
            }
        }

        /** true = has the audio, false = definitely not, null = unknown (no readable info). */
        private fun hasAudio(language: String, traits: Traits?): Boolean? {
            val t = traits ?: return null
            // Tags that normalize to empty or to "und" carry no language; if nothing else remains
            // the side counts as unknown rather than lacking the track.
            val known = t.audioLanguages.map { it.getNormalizedLanguageCode() }.filter { it.isNotEmpty() && it != "und" }
            if (known.isEmpty()) return null
            return language in known
        }
    }
}
