/*
 * Film ratings pairing a short code with a longer description; of() matches the code only.
 */
package ai.zallavel.core.settings

enum class ContentCertification(val raw: String, val description: String) {
    NR("NR", "Not Rated"),
    G("G", "General Audiences"),
    PG("PG", "Parental Guidance"),
    PG13("PG-13", "Parents Strongly Cautioned"),
    R("R", "Restricted"),
    NC17("NC-17", "Adults Only");

    /**
     * Shows the code, e.g. PG13 displays "PG-13", not its description.
     */
    val displayName: String get() = raw

    companion object {
        fun of(raw: String?): ContentCertification? = entries.firstOrNull { it.raw == raw }
    }
}
