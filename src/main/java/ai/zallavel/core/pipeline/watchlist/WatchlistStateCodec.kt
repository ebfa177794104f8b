package ai.zallavel.core.pipeline.watchlist

import ai.zallavel.core.rename.SwiftCodable
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Codecs for the watchlist state collections, which are stored as JSON strings.
 * Malformed input makes the decoders return null instead of throwing.
 *
 * Three shapes appear:
 *
 * - `[UUID]` and `[String]` serialise as **JSON arrays**.
 * - `[String: [String]]` and `[String: Int]` serialise as **JSON objects**.
 * - `[UUID: Date]` serialises as a **JSON object** whose keys are the uuid strings.
 */
object WatchlistStateCodec {

    /** Encode a set of UUIDs as a JSON array, in the set's own iteration order. */
    fun encodeUUIDSet(value: Set<UUID>): String =
        JSONArray(value.map(SwiftCodable::uuidString)).toString()

    /** Decode a JSON array of uuid strings; null on malformed input. */
    fun decodeUUIDSet(raw: String): Set<UUID>? = runCatching {
        // One element that is not a valid uuid string makes the whole set decode to null, not a
        // partial set.
        val array = JSONArray(raw)
        (0 until array.length()).map { UUID.fromString(array.getString(it)) }.toSet()
    }.getOrNull()

    fun encodeStringSet(value: Set<String>): String = JSONArray(value.toList()).toString()

    /**
     * Duplicate strings in the array collapse into one element; an empty array gives an empty set.
     */
    fun decodeStringSet(raw: String): Set<String>? = decodeStringList(raw)?.toSet()

    fun encodeStringList(value: List<String>): String = JSONArray(value).toString()

    /**
     * getString fails on a null element, so that array decodes to null.
     */
    fun decodeStringList(raw: String): List<String>? = runCatching {
        val array = JSONArray(raw)
        (0 until array.length()).map { array.getString(it) }
    }.getOrNull()

    fun encodeStringListMap(value: Map<String, List<String>>): String {
        val obj = JSONObject()
        // Putting a key again overwrites it, but Map keys are already unique.
        for ((key, list) in value) obj.put(key, JSONArray(list))
        return obj.toString()
    }

    fun decodeStringListMap(raw: String): Map<String, List<String>>? = runCatching {
        val obj = JSONObject(raw)
        // Key order follows the JSONObject's iteration, not the order the map had when encoded.
        obj.keys().asSequence().associateWith { key ->
            val array = obj.getJSONArray(key)
            (0 until array.length()).map { array.getString(it) }
        }
    }.getOrNull()

    fun encodeStringIntMap(value: Map<String, Int>): String {
        val obj = JSONObject()
        for ((key, count) in value) obj.put(key, count)
        return obj.toString()
    }

    fun decodeStringIntMap(raw: String): Map<String, Int>? = runCatching {
        val obj = JSONObject(raw)
        // getInt also converts numeric strings and truncates fractional numbers, so "3" and 3.9
        // both decode to 3.
        obj.keys().asSequence().associateWith { key -> obj.getInt(key) }
    }.getOrNull()

    fun encodeUUIDDateMap(value: Map<UUID, Instant>): String {
        val obj = JSONObject()
        for ((key, instant) in value) {
            // Keys are the uuid strings as produced by SwiftCodable.
            obj.put(SwiftCodable.uuidString(key), SwiftCodable.dateValue(instant))
        }
        return obj.toString()
    }

    fun decodeUUIDDateMap(raw: String): Map<UUID, Instant>? = runCatching {
        val obj = JSONObject(raw)
        obj.keys().asSequence().associate {
            // getDouble accepts any numeric value, and SwiftCodable.date turns it back into an
            // Instant; a key that is not a UUID string makes the whole map decode to null.
            UUID.fromString(it) to SwiftCodable.date(obj.getDouble(it))
        }
    }.getOrNull()
}
