package ai.zallavel.core.settings

import org.json.JSONArray
import org.json.JSONObject

/**
 * Decodes the settings lists element by element instead of as a whole array,
 * so an unreadable entry drops only itself: the readable entries survive.
 *
 * The failed entries are kept in [Read.unreadable], and the save round-trip
 * puts them back after the written values (see [merged]).
 */
object SettingsLists {

    /** Decoded elements plus the ones that could not be decoded, in order. */
    class Read<T>(val values: List<T>, val unreadable: List<Any?>)

    /**
     * Parses [raw] element by element; elements for which [parse] throws (or
     * which are not objects) survive raw in [Read.unreadable]. A string that is
     * not a JSON array at all returns null.
     */
    fun <T> read(raw: String, parse: (JSONObject) -> T): Read<T>? {
        /**
         * Text that is not an array gives null. An empty array gives an empty Read.
         */
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return null
        val values = ArrayList<T>()
        val unreadable = ArrayList<Any?>()
        for (i in 0 until array.length()) {
            // Elements that opt returns as null go into neither list and are lost on the next
            // merge.
            val element = array.opt(i) ?: continue
            val parsed = (element as? JSONObject)?.let { obj ->
                runCatching { parse(obj) }.getOrNull()
            }
            // A parse result of null also counts as unreadable.
            if (parsed != null) values.add(parsed) else unreadable.add(element)
        }
        return Read(values, unreadable)
    }

    /**
     * Writes [values] and re-appends [previousRaw]'s unreadable elements after
     * them — how an entry that cannot be decoded is preserved across the round
     * trip instead of being silently dropped from the list.
     */
    fun <T> merged(
        values: List<JSONObject>,
        previousRaw: String?,
        parse: (JSONObject) -> T,
    ): JSONArray {
        // Written values come first, so preserved unreadable entries always move to the end.
        val array = JSONArray(values)
        if (previousRaw != null) {
            // The old text is parsed again here. Only entries that still fail are appended, and
            // text that is not an array adds nothing.
            read(previousRaw, parse)?.unreadable?.forEach { array.put(it) }
        }
        return array
    }
}
