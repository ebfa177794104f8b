package ai.zallavel.core.lists

/** A picker option: an id, its name, and an optional detail. */
data class CuratedOption(val id: Int, val name: String, val detail: String? = null)
