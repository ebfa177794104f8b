package ai.zallavel.core.arr

import java.util.Locale
import org.json.JSONObject

/** A language as reported by Sonarr. */
data class SonarrLanguage(
    val id: Int?,
    val name: String?,
) {
    /**
     * Best-effort ISO language code derived from [name] (e.g. "English" → "en"). Scans the JVM's
     * ISO language list for one whose English display name matches, case-insensitively. Returns
     * null when [name] is null, empty or unknown.
     */
    val isoCode: String?
        get() {
            // Lowercasing with Locale.ROOT keeps the comparison stable regardless of the device's
            // default locale.
            val wanted = name?.lowercase(Locale.ROOT) ?: return null
            if (wanted.isEmpty()) return null
            // Linear scan over every ISO code on each access; the first match wins, so "English"
            // returns "en".
            return Locale.getISOLanguages().firstOrNull { code ->
                Locale.forLanguageTag(code).getDisplayLanguage(Locale.ENGLISH).lowercase(Locale.ROOT) == wanted
            }
        }

    companion object {
        fun fromJson(o: JSONObject) = SonarrLanguage(
            id = o.optIntOrNull("id"),
            name = o.optStringOrNull("name"),
        )
    }
}
