package ai.zallavel.core.server

import org.json.JSONArray
import org.json.JSONObject

/** JSONObject/JSONArray extraction helpers. */
object Json {
    /**
     * Malformed text yields null instead of throwing, so callers treat bad input like a missing
     * value.
     */
    fun obj(text: kotlin.String): JSONObject? = runCatching { JSONObject(text) }.getOrNull()
    fun array(text: kotlin.String): JSONArray? = runCatching { JSONArray(text) }.getOrNull()

    /**
     * A present key with a non-string value (for example a number) gives null; no coercion is
     * done.
     */
    @JvmName("stringOf")
    fun JSONObject.string(key: kotlin.String): kotlin.String? =
        if (has(key) && !isNull(key)) opt(key) as? kotlin.String else null

    /** Integer extractor; accepts Long values and whole-valued floating numbers. */
    @JvmName("intOf")
    fun JSONObject.int(key: kotlin.String): kotlin.Int? = when (val v = if (has(key) && !isNull(key)) opt(key) else null) {
        is kotlin.Int -> v
        is Long -> v.toInt()
        is Number -> v.toDouble().let { d -> if (d % 1.0 == 0.0) d.toInt() else null }
        else -> null
    }

    @JvmName("doubleOf")
    fun JSONObject.double(key: kotlin.String): kotlin.Double? =
        ((if (has(key) && !isNull(key)) opt(key) else null) as? Number)?.toDouble()

    @JvmName("boolOf")
    fun JSONObject.bool(key: kotlin.String): Boolean? =
        if (has(key) && !isNull(key)) opt(key) as? Boolean else null

    /**
     * Null only when the key is missing or not an array; non-object elements are silently dropped.
     */
    @JvmName("objectsOf")
    fun JSONObject.objects(key: kotlin.String): List<JSONObject>? {
        val a = optJSONArray(key) ?: return null
        return a.objects()
    }

    @JvmName("objectsIn")
    fun JSONArray.objects(): List<JSONObject> =
        (0 until length()).mapNotNull { optJSONObject(it) }

    @JvmName("stringsIn")
    fun JSONArray.strings(): List<kotlin.String> =
        (0 until length()).mapNotNull { opt(it) as? kotlin.String }

    /**
     * Null, unparsable or non-array input all give an empty list, so callers never see null.
     */
    fun stringListIn(encoded: kotlin.String?): List<kotlin.String> =
        encoded?.let { array(it)?.strings() } ?: emptyList()

    /** Flat map of a JSON object's top-level values (nested values kept raw). */
    fun JSONObject.toMap(): Map<kotlin.String, Any?> =
        keys().asSequence().associateWith { k -> opt(k).takeIf { it != JSONObject.NULL } }

    // The same readers in two-argument form, as the typed server clients call them; the
    // extension forms above carry other JVM names so both can stand.
    fun string(o: JSONObject, key: kotlin.String): kotlin.String? = o.string(key)
    fun int(o: JSONObject, key: kotlin.String): kotlin.Int? = o.int(key)
    fun double(o: JSONObject, key: kotlin.String): kotlin.Double? = o.double(key)
    fun bool(o: JSONObject, key: kotlin.String): Boolean? = o.bool(key)
    fun objects(o: JSONObject, key: kotlin.String): List<JSONObject>? = o.objects(key)
    fun objects(a: JSONArray): List<JSONObject> = a.objects()
    fun strings(a: JSONArray): List<kotlin.String> = a.strings()

    /** Same reading as [int]; the callers that need a name free of the Kotlin type name use it. */
    fun int_(o: JSONObject, key: kotlin.String): kotlin.Int? = o.int(key)

    /** Same reading as [double]. */
    fun double_(o: JSONObject, key: kotlin.String): kotlin.Double? = o.double(key)
}
