package ai.zallavel.core.arr

import kotlin.math.round
import org.json.JSONObject

/** A leaf JSON scalar. Objects/arrays are not represented and map to [Null]. */
sealed class ArrJSONValue {
    data class Str(val value: String) : ArrJSONValue()
    data class Num(val value: Double) : ArrJSONValue()
    data class Bool(val value: Boolean) : ArrJSONValue()
    data object Null : ArrJSONValue()

    /** The plain Kotlin value for the JSON encoder (`JSONObject.put`). */
    val json: Any
        get() = when (this) {
            is Str -> value
            is Num -> if (value == round(value) && !value.isInfinite()) value.toLong() else value
            is Bool -> value
            // JSONObject.NULL, not Kotlin null, so put keeps the key with an explicit JSON null.
            Null -> JSONObject.NULL
        }

    /** The display string for a Raw-JSON editor. */
    val display: String
        get() = when (this) {
            is Str -> JSONObject.quote(value)
            is Num -> if (value == round(value) && !value.isInfinite()) value.toLong().toString() else value.toString()
            is Bool -> if (value) "true" else "false"
            Null -> "null"
        }

    companion object {
        /** Coerce a decoded JSONObject value into a scalar; non-scalars are Null. */
        fun of(any: Any?): ArrJSONValue = when (any) {
            is Boolean -> Bool(any)
            is Number -> Num(any.toDouble())
            is String -> Str(any)
            else -> Null
        }
    }
}
