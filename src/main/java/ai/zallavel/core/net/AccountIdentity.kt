package ai.zallavel.core.net

import org.json.JSONArray

/** One sign-in on the account: the provider that vouches for it and the address it carries. */
data class AccountIdentity(
    val provider: String,
    val email: String?,
) {
    /**
     * Skips rows that are not objects, and rows whose provider is missing or blank.
     */
    companion object {
        /** The rows of an `identities` array; a row without a provider names no sign-in and is skipped. */
        fun listFrom(arr: JSONArray?): List<AccountIdentity> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).mapNotNull { index ->
                val row = arr.optJSONObject(index) ?: return@mapNotNull null
                val provider = row.optString("provider").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // optString turns a JSON null into the text "null", so that text counts as no
                // email, just like a blank one.
                AccountIdentity(provider, row.optString("email").takeIf { it.isNotBlank() && it != "null" })
            }
        }
    }
}
