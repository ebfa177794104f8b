/*
 * Holds a language's id and name from JSON and derives an ISO 639 code by matching the name
 * against English language display names.
 */
package ai.zallavel.core.arr

import java.util.Locale
import org.json.JSONObject

data class RadarrLanguage(
    val id: Int?,
    val name: String?,
) {
    /** ISO 639 code (e.g. "hi") whose English display name matches [name]. Null if unmappable. */
    val isoCode: String?
        get() {
            val target = name?.lowercase(Locale.ROOT) ?: return null
            if (target.isEmpty()) return null
            // The getter rescans all ISO codes on every access, and the first code whose
            // lowercased English name equals target wins, so "HINDI" maps too.
            return Locale.getISOLanguages().firstOrNull { code ->
                val display = Locale.forLanguageTag(code).getDisplayLanguage(Locale.ENGLISH)
                display.lowercase(Locale.ROOT) == target
            }
        }

    companion object {
        fun fromJson(o: JSONObject): RadarrLanguage = RadarrLanguage(
            id = o.optIntOrNull("id"),
            name = o.optStringOrNull("name"),
        )
    }
}
