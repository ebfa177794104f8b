/*
 * Defines the three outcomes of a connectivity check and the display text for each.
 * NetworkMonitor.validateConnectivity picks one from the cached link state and a server request.
 */
package ai.zallavel.core.network

/**
 * The outcome of [NetworkMonitor.validateConnectivity]. Each case carries the
 * user-facing [message] / [alertTitle] describing it.
 */
enum class ConnectivityResult(val message: String, val alertTitle: String) {
    CONNECTED(
        message = "Connected to the internet and server.",
        alertTitle = "Connected"
    ),
    NO_INTERNET(
        message = "No internet connection detected. Please check your network settings and try again.",
        alertTitle = "No Internet Connection"
    ),
    SERVER_UNREACHABLE(
        message = "The server is currently unreachable. This could be due to maintenance or a temporary outage. Please try again later.",
        alertTitle = "Server Unavailable"
    );

    /**
     * True for both NO_INTERNET and SERVER_UNREACHABLE, so callers can treat any outcome other
     * than connected as one failure case.
     */
    val hasIssue: Boolean get() = this != CONNECTED
}
