package ai.zallavel.core.net

import java.io.EOFException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Plain-language descriptions for common network failures; [networkDescription] maps an actual
 * [Throwable] to one of these.
 */
object NetworkErrorText {
    /**
     * networkDescription returns these strings in place of the throwable's own message, so editing
     * them changes the text shown for those failures.
     */
    const val TIMED_OUT = "The request timed out."
    const val CANNOT_CONNECT = "Could not connect to the server."
    const val CONNECTION_LOST = "The network connection was lost."
    const val CANNOT_FIND_HOST = "A server with the specified hostname could not be found."
    const val SECURE_CONNECTION_FAILED =
        "An SSL error has occurred and a secure connection to the server cannot be made."
}

/**
 * Human-readable description of a network [Throwable]. Timeout → [NetworkErrorText.TIMED_OUT];
 * unknown host → [NetworkErrorText.CANNOT_FIND_HOST]; SSL → [NetworkErrorText.SECURE_CONNECTION_FAILED];
 * can't-connect → [NetworkErrorText.CANNOT_CONNECT]; socket/EOF → [NetworkErrorText.CONNECTION_LOST].
 * Anything else falls back to the throwable's own message.
 */
fun Throwable.networkDescription(): String = when (this) {
    is SocketTimeoutException -> NetworkErrorText.TIMED_OUT
    is UnknownHostException -> NetworkErrorText.CANNOT_FIND_HOST
    is SSLException -> NetworkErrorText.SECURE_CONNECTION_FAILED
    is ConnectException, is NoRouteToHostException -> NetworkErrorText.CANNOT_CONNECT
    is SocketException, is EOFException -> NetworkErrorText.CONNECTION_LOST
    is InterruptedIOException ->
        if (message.equals("timeout", ignoreCase = true)) NetworkErrorText.TIMED_OUT else message ?: toString()
    else -> message ?: toString()
}
