/*
 * Models one curated list row and turns it into display text. parse builds an instance from a JSON
 * object, and parseKnown runs parse over many rows, logging and dropping any row that throws. The
 * display helpers combine counts and epoch-second timestamps into summary strings. relativeAge
 * turns an elapsed time into a phrase.
 */
package ai.zallavel.core.lists

import ai.zallavel.core.logging.AppLogger
import org.json.JSONObject

/**
 * A curated, continuously-maintained smart list.
 */
data class CuratedList(
    val id: String,
    val ownerId: String,
    val name: String,
    val mediaType: CuratedMediaType,
    val filter: CuratedListFilter,
    val feedUrl: String,
    val createdAt: Double,
    val updatedAt: Double,
    val refreshedAt: Double?,
    val refreshError: String?,
    val itemCount: Int,
    val lastAdded: Int,
    val lastRemoved: Int,
    val arr: CuratedListArr?,
    val arrStatus: CuratedListArrStatus?,
    /** True when titles matching the filter are auto-requested from *arr. */
    val autoRequest: Boolean? = null,
    /** Whether the list is pinned. */
    val pinned: Boolean? = null,
    /** Optional manual ordering of pinned lists. */
    val pinOrder: Int? = null,
) {
    /** True when new matches are automatically requested from *arr. */
    val requestsNewTitles: Boolean
        get() = autoRequest == true

    /** The feed URL for one media kind; lists covering all kinds get a type query. */
    fun feedURL(kind: CuratedMediaType): String =
        if (mediaType == CuratedMediaType.ALL) "$feedUrl?type=${kind.rawValue}" else feedUrl

    /** The subtitle line under the name. */
    fun rowSummary(nowSeconds: Double = System.currentTimeMillis() / MILLIS): String {
        // Parts are joined with " · ", e.g. 3 items refreshed 2 hours ago with lastAdded 2 gives
        // "3 titles · updated 2 hours ago · 2 new". The added and removed counts appear only after
        // a refresh.
        val parts = mutableListOf<String>()
        parts += if (itemCount == 1) "1 title" else "$itemCount titles"
        if (refreshedAt != null) {
            parts += "updated ${relativeAge(refreshedAt, nowSeconds)}"
            val changes = buildList {
                if (lastAdded > 0) add("$lastAdded new")
                if (lastRemoved > 0) add("$lastRemoved removed")
            }
            if (changes.isNotEmpty()) parts += changes.joinToString(", ")
        } else {
            parts += "not updated yet"
        }
        return parts.joinToString(" · ")
    }

    /** One-line filter summary. */
    val filterLine: String
        get() {
            // Kinds whose summary returns null are dropped, so a filter whose active rules all
            // summarize to null still falls back to "Every " plus the media noun.
            val rules = filter.activeKinds.mapNotNull { it.summary(filter) }
            return if (rules.isEmpty()) "Every ${mediaType.noun}" else rules.joinToString(" · ")
        }

    /** The sort/cap line. */
    val sortLine: String
        get() = "Sorted by ${filter.sort.label.lowercase()} · up to ${filter.maxItems} titles"

    companion object {
        /**
         * Timestamps are epoch seconds held as Double, so the current time is milliseconds divided
         * by this.
         */
        private const val MILLIS = 1000.0

        /** Confirmation text shown before deleting a list. */
        const val DELETE_MESSAGE =
            "This list is gone for good, and you can’t undo it. Titles it already added to Requests stay\u00a0there."

        /**
         * Plurals are made by appending "s" to the unit: n = 3 with "hour" gives "3 hours ago".
         */
        private fun relativeAgeCount(n: Int, unit: String): String =
            if (n == 1) "1 $unit ago" else "$n ${unit}s ago"

        /**
         * Human recency for the "Updated …" line.
         */
        fun relativeAge(epochSeconds: Double, nowSeconds: Double = System.currentTimeMillis() / MILLIS): String {
            // A timestamp later than now clamps to zero and reads "just now" instead of going
            // negative.
            val seconds = maxOf(0.0, nowSeconds - epochSeconds)
            return when {
                seconds < 60 -> "just now"
                // Division truncates: 150 seconds gives 2, so "2 minutes ago".
                seconds < 3_600 -> relativeAgeCount((seconds / 60).toInt(), "minute")
                seconds < 86_400 -> relativeAgeCount((seconds / 3_600).toInt(), "hour")
                else -> {
                    // 90,000 seconds truncates to 1 day and reads "yesterday", while 200,000
                    // seconds gives "2 days ago".
                    val days = (seconds / 86_400).toInt()
                    if (days == 1) "yesterday" else "$days days ago"
                }
            }
        }

        /**
         * Parse list rows, skipping rows this version cannot read,
         * so one odd list never blanks the screen.
         */
        fun parseKnown(raw: List<JSONObject>): List<CuratedList> = raw.mapNotNull { row ->
            runCatching { parse(row) }
                .onFailure { e ->
                    AppLogger.warning(
                        "[CuratedLists] Skipping a list this version cannot read (${e.message})",
                    )
                }
                .getOrNull()
        }

        /**
         * A missing filter object or id throws IllegalArgumentException, and so does any exception
         * from CuratedListFilter.parse, which parseKnown catches per row. Other absent fields fall
         * back to empty strings, zero or null.
         */
        fun parse(o: JSONObject): CuratedList {
            val filter = o.objOrNull("filter")?.let { CuratedListFilter.parse(it) }
                ?: throw IllegalArgumentException("filter")
            return CuratedList(
                id = o.str("id") ?: throw IllegalArgumentException("id"),
                ownerId = o.str("owner_id") ?: "",
                name = o.str("name") ?: "",
                mediaType = CuratedMediaType.fromRaw(o.str("media_type")) ?: filter.mediaType,
                filter = filter,
                feedUrl = o.str("feed_url") ?: "",
                createdAt = o.doubleOrNull("created_at") ?: 0.0,
                updatedAt = o.doubleOrNull("updated_at") ?: 0.0,
                refreshedAt = o.doubleOrNull("refreshed_at"),
                refreshError = o.str("refresh_error"),
                itemCount = o.intOrNull("item_count") ?: 0,
                lastAdded = o.intOrNull("last_added") ?: 0,
                lastRemoved = o.intOrNull("last_removed") ?: 0,
                arr = o.objOrNull("arr")?.let { CuratedListArr.parse(it) },
                arrStatus = o.objOrNull("arr_status")?.let { CuratedListArrStatus.parse(it) },
                autoRequest = if (o.isNull("auto_request")) null else o.optBoolean("auto_request"),
                pinned = if (o.isNull("pinned")) null else o.optBoolean("pinned"),
                pinOrder = o.intOrNull("pin_order"),
            )
        }
    }
}
