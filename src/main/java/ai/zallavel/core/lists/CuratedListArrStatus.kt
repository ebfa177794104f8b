package ai.zallavel.core.lists

import org.json.JSONObject

/**
 * Import-list reconciliation status.
 */
data class CuratedListArrStatus(
    val state: State,
    val importListId: Int?,
    val error: String?,
    val checkedAt: Double,
) {
    /** Wire values of the state field. */
    enum class State(val rawValue: String) {
        /**
         * rawValue must match the wire string exactly; parse compares it case-sensitively.
         */
        VERIFIED("verified"),
        FAILED("failed"),
        REMOVED("removed"),
        NOT_CONNECTED("not_connected"),
    }

    /**
     * The elvis returns exit parse early, so an unrecognised state or missing checked_at yields
     * null rather than a partial status.
     */
    companion object {
        /** Null when the state is unknown or checked_at is missing. */
        fun parse(o: JSONObject): CuratedListArrStatus? {
            return CuratedListArrStatus(
                state = State.entries.firstOrNull { it.rawValue == o.str("state") }
                    ?: return null,
                importListId = o.intOrNull("import_list_id"),
                error = o.str("error"),
                checkedAt = o.doubleOrNull("checked_at") ?: return null,
            )
        }
    }
}
