/*
 * Turns a load failure into display text. Connectivity failures, an OrgoNetworkException or
 * ServerRetryException.NetworkUnavailable, get a fixed retry prompt, a newline and a transport
 * description. Any other error shows its own message, or an empty string if it has none.
 */
package ai.zallavel.core.server

import ai.zallavel.core.net.OrgoNetworkException
import ai.zallavel.core.net.ServerRetryException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Shared "why did loading fail" description, giving the same text for the
 * same transport failure wherever it is shown.
 */
object LoadFailureAdvice {

    fun isConnectivity(error: Throwable): Boolean =
        error is OrgoNetworkException || error is ServerRetryException.NetworkUnavailable

    fun message(error: Throwable): String {
        if (!isConnectivity(error)) return error.message.orEmpty()
        return buildString {
            append("Check your internet connection and try again.")
            append("\n")
            append(transportDescription(error))
        }
    }

    private fun transportDescription(error: Throwable): String {
        // Only an OrgoNetworkException's cause is examined. A NetworkUnavailable error, or a
        // network exception without a cause, falls back to the error's own message.
        val cause = (error as? OrgoNetworkException)?.cause
        // Cause types are tested in order, and a cause of any unlisted type reads as a lost
        // connection.
        return when {
            cause == null -> error.message.orEmpty()
            cause is SocketTimeoutException -> "The request timed out."
            cause is UnknownHostException -> "A server with the specified hostname could not be found."
            cause is ConnectException || cause is NoRouteToHostException -> "Could not connect to the server."
            cause is SSLException -> "An SSL error has occurred and a secure connection to the server cannot be made."
            else -> "The network connection was lost."
        }
    }
}
