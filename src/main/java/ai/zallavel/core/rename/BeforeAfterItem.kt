package ai.zallavel.core.rename

import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * A single scanned source: its before and after locations, the outcome and
 * the processing state.
 *
 * JSON round-trips via `toJson`/`fromJson`; the optional fields (`afterURL`,
 * `mediaType`, `remappingNote`, `retriesOnNextScan`) are omitted when null,
 * and `audioLanguages` keeps its order.
 */
data class BeforeAfterItem(
    val id: UUID = UUID.randomUUID(),
    val beforeURL: File,
    val scopeURL: File,
    val afterURL: File?,
    val outcome: BeforeAfterOutcome,
    val message: String,
    val state: ProcessingState = ProcessingState.ready,
    val mediaType: MediaType? = null,
    val audioLanguages: List<String> = emptyList(),
    val languageMismatch: Boolean = false,
    val remappingNote: String? = null,
    /**
     * Whether the next scan should retry this item automatically; `null` =
     * not recorded.
     */
    val retriesOnNextScan: Boolean? = false,
) {
    /** Encodes to JSON, leaving out null optional fields. */
    fun toJson(): JSONObject {
        val o = JSONObject()
            .put("id", SwiftCodable.uuidString(id))
            .put("beforeURL", SwiftCodable.urlString(beforeURL))
            .put("scopeURL", SwiftCodable.urlString(scopeURL))
        // A null afterURL is left out of the JSON rather than written as JSON null. fromJson reads
        // either form back as null.
        if (afterURL != null) o.put("afterURL", SwiftCodable.urlString(afterURL))
        o.put("outcome", outcome.name)
            .put("message", message)
            .put("state", state.name)
        if (mediaType != null) o.put("mediaType", mediaType.rawValue)
        // JSONArray keeps the list order, so the audio languages round-trip in the same sequence.
        o.put("audioLanguages", JSONArray(audioLanguages))
            .put("languageMismatch", languageMismatch)
        if (remappingNote != null) o.put("remappingNote", remappingNote)
        // A recorded false is still written out. Only null is left out, so decoding can tell "not
        // recorded" apart from "don't retry".
        if (retriesOnNextScan != null) o.put("retriesOnNextScan", retriesOnNextScan)
        return o
    }

    companion object {
        /** Decodes a record written by [toJson]. */
        fun fromJson(o: JSONObject): BeforeAfterItem {
            // The fields read with getJSONArray, getBoolean and getString are required, and a
            // record missing any of them throws instead of falling back to a default. The same
            // happens for an unknown outcome or state name, because valueOf throws.
            val langs = o.getJSONArray("audioLanguages")
            return BeforeAfterItem(
                id = UUID.fromString(o.getString("id")),
                beforeURL = SwiftCodable.file(o.getString("beforeURL")),
                scopeURL = SwiftCodable.file(o.getString("scopeURL")),
                afterURL = optString(o, "afterURL")?.let { SwiftCodable.file(it) },
                outcome = BeforeAfterOutcome.valueOf(o.getString("outcome")),
                message = o.getString("message"),
                state = ProcessingState.valueOf(o.getString("state")),
                mediaType = MediaType.of(optString(o, "mediaType")),
                audioLanguages = (0 until langs.length()).map { langs.getString(it) },
                languageMismatch = o.getBoolean("languageMismatch"),
                remappingNote = optString(o, "remappingNote"),
                // A separate check (not `optString`) — a `false` value is a real,
                // meaningful reading, not "absent", so it must not collapse to null.
                retriesOnNextScan =
                    if (o.has("retriesOnNextScan") && !o.isNull("retriesOnNextScan"))
                        o.getBoolean("retriesOnNextScan") else null,
            )
        }

        /** A present, non-null field → its string; absent or JSON null → null. */
        private fun optString(o: JSONObject, key: String): String? {
            // A key that is present with a JSON null value is treated as absent. Without this
            // check, getString would turn that null into a string instead of returning Kotlin
            // null.
            if (!o.has(key) || o.isNull(key)) return null
            return o.getString(key)
        }
    }
}
