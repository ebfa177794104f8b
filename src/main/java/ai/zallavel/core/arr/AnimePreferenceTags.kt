package ai.zallavel.core.arr

/**
 * Computes an entry's tag list when writing its single audio-preference tag.
 *
 * Every existing tag that is not a preference tag is kept (duplicates dropped);
 * any other preference tag is removed so the wanted one replaces it. If the
 * wanted preference tag is then absent, it is appended; if present, it is reused.
 */
object AnimePreferenceTags {

    /** Preference labels that map to tags. */
    val labels: List<String> = listOf("dubbed", "subbed")

    /**
     * @param current current tag ids on the entry
     * @param preferenceTagId tag id of the desired preference, or null if it has
     *   no tag in the pool yet
     * @param allPreferenceTagIds the ids of every existing preference tag in the pool
     */
    fun tags(
        current: List<Int>,
        preferenceTagId: Int?,
        allPreferenceTagIds: Set<Int>,
    ): List<Int> {
        val seen = HashSet<Int>()
        // seen.add both drops duplicates and records kept ids, so the wanted tag is reused if
        // already present, never added twice.
        val kept = current.filter { id ->
            if (id in allPreferenceTagIds && id != preferenceTagId) false
            else seen.add(id)
        }
        val out = kept.toMutableList()
        // With a null preferenceTagId every preference tag is stripped and none is added.
        if (preferenceTagId != null && preferenceTagId !in seen) {
            out.add(preferenceTagId)
        }
        return out
    }
}
