/*
 * Defines a closed set of exception types for server integration failures, each passing a fixed
 * user-facing message up to Exception. Singleton cases cover conditions with no extra data. The
 * classes carry an HTTP status code, detail text or the two titles that disagreed, and build their
 * message from those values. Because the hierarchy is sealed, a when over it can list every case
 * without an else branch.
 */
package ai.zallavel.core.arr

sealed class IntegrationError(message: String) : Exception(message) {
    data object InvalidURL : IntegrationError("Invalid server URL")
    data object MissingAPIKey : IntegrationError("API key missing")
    data object ConnectionFailed : IntegrationError("Connection failed")
    data object AuthenticationFailed : IntegrationError("Authentication failed")
    data object ServerNotReachable : IntegrationError("Server offline or unreachable")
    data object ItemAlreadyExists : IntegrationError("Already in library")
    data object MissingConfiguration : IntegrationError("Server not configured")
    data object RadarrOffline : IntegrationError("Radarr offline")
    data object RadarrNotEnabled : IntegrationError("Radarr not enabled")
    data object SonarrOffline : IntegrationError("Sonarr offline")
    data object SonarrNotEnabled : IntegrationError("Sonarr not enabled")
    data object ProwlarrOffline : IntegrationError("Prowlarr offline")
    data object ProwlarrNotEnabled : IntegrationError("Prowlarr not enabled")
    data object MdblistNotEnabled : IntegrationError("MDBList not configured")
    data object TvdbIdNotFound : IntegrationError("TVDb ID not found")
    /**
     * Equality and hash rest on the status code alone, so two AddFailed(409) instances compare
     * equal and can be matched as values.
     */
    class AddFailed(val statusCode: Int) : IntegrationError("Add failed (HTTP $statusCode)") {
        override fun equals(other: Any?): Boolean = other is AddFailed && other.statusCode == statusCode
        override fun hashCode(): Int = statusCode
    }
    class DeleteFailed(val statusCode: Int) : IntegrationError("Delete failed (HTTP $statusCode)")
    /**
     * A non-null detail is appended after a colon: GrabFailed(500, "timeout") reads "Grab failed
     * (HTTP 500): timeout", while a null detail leaves just "Grab failed (HTTP 500)".
     */
    class GrabFailed(val statusCode: Int, val detail: String?) :
        IntegrationError("Grab failed (HTTP $statusCode)" + (detail?.let { ": $it" } ?: ""))
    /** Sonarr resolved a different series than the expected title. */
    class TitleMismatch(val expected: String, val resolved: String) :
        IntegrationError("Title mismatch: expected '$expected' but Sonarr resolved '$resolved'. The ID mappings may be incorrect.")
    /**
     * The detail text becomes the whole message, and equality and hash follow that text.
     */
    class Unknown(val detail: String) : IntegrationError(detail) {
        override fun equals(other: Any?): Boolean = other is Unknown && other.detail == detail
        override fun hashCode(): Int = detail.hashCode()
    }

    /**
     * Returns the message given to the constructor, with an empty-string fallback if Exception
     * reports none.
     */
    val errorDescription: String get() = message ?: ""
}
