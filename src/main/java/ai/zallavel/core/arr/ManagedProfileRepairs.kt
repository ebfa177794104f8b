package ai.zallavel.core.arr

import org.json.JSONObject

/**
 * Maintenance corrections of the app-managed Quality Profiles. Each is a pure
 * decision returning null when the profile needs no change, so every repair can
 * run on every load and converges on the desired state.
 */
object ManagedProfileRepairs {

    /** Retired app-generated network-penalty formats: name to the score (0)
     *  they are lifted to. */
    val retiredPenalties: Map<String, Int> = mapOf("Scene" to 0)

    /** The Dubbed profile's extra quality (the Dubbed allowance knob). */
    const val DUBBED_EXTRA_QUALITY = "HDTV-1080p"

    /** Profile items with retired network-penalty formats lifted to the parity
     *  value; null when nothing needed lifting. Only scores below that value
     *  rise.
     *
     *  [formatNames] maps each format id to its name; unknown formats pass
     *  through. */
    fun correctingRetiredPenalties(
        items: List<JSONObject>,
        formatNames: Map<Int, String>,
    ): List<JSONObject>? {
        var changed = false
        val result = items.map { item ->
            val formatId = asInt(item.opt("format"))
            val formatName = formatId?.let { formatNames[it] }
            val desired = formatName?.let { retiredPenalties[it] }
            val score = asInt(item.opt("score"))
            // Only scores below the desired value rise, so a score of -10 for "Scene" becomes 0
            // while 0 or 5 stays; this keeps the repair idempotent.
            if (desired == null || score == null || score >= desired) {
                item
            } else {
                changed = true
                // The item is copied before the change, so the caller's list is never modified.
                item.copy().put("score", desired)
            }
        }
        // Null rather than an unchanged list lets callers skip writing when nothing changed.
        return if (changed) result else null
    }

    /** The corrected upgrade-allowed value for a managed profile, or null when
     *  no correction is needed. Only FALSE to TRUE is corrected. */
    fun upgradeAllowedCorrection(requested: Boolean, current: Boolean): Boolean? =
        if (requested && !current) true else null

    /** What the app owes the profile's Dubbed extra quality. */
    enum class DubQualityAction { NONE, ALLOW, DISALLOW }

    /** The Dubbed allowance knob: with the "dubbed" preference the quality is
     *  allowed; otherwise it is disallowed only when the app enabled it - the app
     *  never disallows what the user allowed by hand. */
    fun dubQualityAction(
        preference: String,
        currentlyAllowed: Boolean,
        enabledByApp: Boolean,
    ): DubQualityAction = when {
        // With the "dubbed" preference the quality is only ever allowed, never disallowed.
        preference == "dubbed" -> if (currentlyAllowed) DubQualityAction.NONE else DubQualityAction.ALLOW
        // Disallowing needs both flags, so a quality the user allowed by hand survives a
        // preference change.
        currentlyAllowed && enabledByApp -> DubQualityAction.DISALLOW
        else -> DubQualityAction.NONE
    }

    /** The allowed flag of the item for [qualityName]; null when absent. */
    fun isAllowed(qualityName: String, items: List<JSONObject>): Boolean? {
        val item = items.firstOrNull { qualityNameOf(it) == qualityName } ?: return null
        // A non-Boolean or missing "allowed" value reads as null, the same as an absent item.
        return item.opt("allowed") as? Boolean
    }

    /** The items with [qualityName]'s allowed flag set to [allowed]; null when
     *  absent or already that value. */
    fun settingAllowed(
        qualityName: String,
        allowed: Boolean,
        items: List<JSONObject>,
    ): List<JSONObject>? {
        // Only the first item with that quality name is changed; later duplicates are ignored.
        val index = items.indexOfFirst { qualityNameOf(it) == qualityName }
        if (index < 0) return null
        // Returning null when the flag already matches keeps repeated runs from producing writes.
        if ((items[index].opt("allowed") as? Boolean) == allowed) return null
        return items.mapIndexed { i, item ->
            if (i != index) {
                item
            } else {
                item.copy().put("allowed", allowed)
            }
        }
    }

    private fun qualityNameOf(item: JSONObject): String? =
        (item.opt("quality") as? JSONObject)?.opt("name") as? String
}
