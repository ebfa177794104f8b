/*
 * Stores one list's downloader preferences and converts them to and from JSON with the keys
 * enabled, monitor, search_on_add and tv_monitor. parse reads missing booleans as false through
 * optBoolean, and a null monitor from str becomes an empty string. monitorOptions supplies the
 * picker choices for each media type, and defaults builds a disabled record from the first entry
 * of those choices.
 */
package ai.zallavel.core.lists

import org.json.JSONObject

/**
 * Per-list downloader preferences.
 */
data class CuratedListArr(
    val enabled: Boolean,
    val monitor: String,
    val searchOnAdd: Boolean,
    /** Set for mixed lists only. */
    val tvMonitor: String? = null,
) {
    fun toJson(): JSONObject {
        val o = JSONObject()
            .put("enabled", enabled)
            .put("monitor", monitor)
            .put("search_on_add", searchOnAdd)
        // When tvMonitor is null the key is left out entirely rather than written as JSON null.
        tvMonitor?.let { o.put("tv_monitor", it) }
        return o
    }

    companion object {
        fun parse(o: JSONObject): CuratedListArr = CuratedListArr(
            enabled = o.optBoolean("enabled"),
            monitor = o.str("monitor").orEmpty(),
            searchOnAdd = o.optBoolean("search_on_add"),
            tvMonitor = o.str("tv_monitor"),
        )

        /**
         * Value and label pairs for the monitor picker.
         */
        fun monitorOptions(media: CuratedMediaType): List<Pair<String, String>> =
            when (media) {
                // Mixed lists share the movie choices, so their monitor holds a movie value. The
                // first entry of each list is what defaults picks, so reordering changes the
                // defaults.
                CuratedMediaType.MOVIE, CuratedMediaType.ALL -> listOf(
                    "movieOnly" to "Movie only",
                    "movieAndCollection" to "Movie and collection",
                    "none" to "None",
                )
                CuratedMediaType.TV -> listOf(
                    "all" to "All episodes",
                    "future" to "Future episodes",
                    "missing" to "Missing episodes",
                    "existing" to "Existing episodes",
                    "firstSeason" to "First season",
                    "lastSeason" to "Last season",
                    "pilot" to "Pilot episode",
                    "recent" to "Recent episodes",
                    "none" to "None",
                )
            }

        /** Disabled, with the first monitor option; mixed lists also get the first TV option. */
        fun defaults(media: CuratedMediaType): CuratedListArr =
            CuratedListArr(
                enabled = false,
                monitor = monitorOptions(media).first().first,
                searchOnAdd = false,
                tvMonitor = if (media == CuratedMediaType.ALL) {
                    // For ALL this gives tvMonitor "all" while monitor gets "movieOnly".
                    monitorOptions(CuratedMediaType.TV).first().first
                } else {
                    null
                },
            )
    }
}
