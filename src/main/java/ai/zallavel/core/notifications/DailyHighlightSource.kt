package ai.zallavel.core.notifications

/**
 * The inputs and actions the Daily Highlight needs from the hub.
 */
interface DailyHighlightSource {
    /** The hub's highlight time, or null. */
    suspend fun fetchServerTime(): ServerHighlightTime?

    /** Whether the current user is the household owner. */
    fun isHouseholdOwner(): Boolean

    /** Whether Plex is connected. */
    fun isPlexConnected(): Boolean

    /** Sends the daily highlight time [hour]:[minute] to the hub; returns the hub's value, or null. */
    suspend fun pushTime(hour: Int, minute: Int): Double?

    /** Prepares the highlight content; a fetch failure comes back as [HighlightContent.FetchFailed]. */
    suspend fun prepare(): HighlightContent
}
