/*
 * Turns a failure from processing a row into a short message for the user. `text` checks the
 * error's type in a fixed order: renamer and OpenAI errors, server retry, cancellation, JSON, the
 * network wrapper, file-system and invalid-path errors. Anything left over goes through
 * `isURLError`, and `urlErrorText` turns network failures into the shared constant texts below.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.net.OrgoNetworkException
import ai.zallavel.core.net.ServerRetryException
import org.json.JSONException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.file.FileSystemException
import java.nio.file.InvalidPathException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException

/** User-facing text for why a row failed. */
object FailedRowReason {

    /**
     * Order matters: `FileNotProcessable` must come before the general `RenamerError` branch, or
     * its own reason would never be shown.
     */
    fun text(`for`: Throwable): String = when (val e = `for`) {
        is RenamerError.FileNotProcessable ->
            // Reasons starting with "Expected " are internal wording; show the
            // generic text instead.
            if (e.reason.startsWith("Expected ")) couldNotMatch else e.reason
        is RenamerError -> e.errorDescription
        is OpenAIClient.OpenAIError -> e.userFacingMessage
        is ServerRetryException -> when (e) {
            is ServerRetryException.NetworkUnavailable -> offline
            is ServerRetryException.ServerError -> serviceUnreachable
        }
        is CancellationException -> "Stopped before it finished."
        is JSONException -> serviceAnsweredOddly
        is OrgoNetworkException -> {
            // The wrapper is unwrapped so that an IO cause gets the same timeout or offline
            // wording as a bare network error; any other cause gives `serviceUnreachable`.
            val cause = e.cause
            if (cause is IOException) urlErrorText(cause) else serviceUnreachable
        }
        is FileSystemException -> if (PathRules.isSharingViolation(e))
            // The name comes from the path stored on the exception; when none is stored, the
            // message says "The file".
            fileInUseText(e.file?.let { PathRules.lastComponent(it) } ?: "The file")
        else e.reason ?: "Could not identify this file. Try Re-Match or Manual Match."
        is InvalidPathException ->
            "Windows can't use the name '${PathRules.lastComponent(e.input)}': it has a character " +
                "Windows does not allow in file names."
        else -> when {
            // `isURLError` is true only for `IOException` subtypes, so this cast cannot fail.
            e.isURLError() -> urlErrorText(e as IOException)
            else -> "Could not identify this file. Try Re-Match or Manual Match."
        }
    }

    /**
     * A plain `IOException` counts only when its message is exactly "Canceled"; other IO errors
     * get the generic text.
     */
    private fun Throwable.isURLError(): Boolean = when (this) {
        is UnknownHostException, is SocketException, is SocketTimeoutException,
        is SSLException, is InterruptedIOException -> true
        is IOException -> message == "Canceled"
        else -> false
    }

    /**
     * For example, an `UnknownHostException` falls to the else branch and yields
     * `serviceUnreachable`.
     */
    private fun urlErrorText(e: IOException): String = when (e) {
        is NoRouteToHostException -> offline
        is SocketTimeoutException -> "ZallaVel took too long to answer. Try again in a moment."
        else -> if (e.message == "Canceled") "Stopped before it finished." else serviceUnreachable
    }

    const val offline = "No internet connection. Check your network and try again."
    const val serviceUnreachable = "Could not connect to ZallaVel. Check your internet connection."
    const val serviceAnsweredOddly = "ZallaVel sent an answer the app could not read. Try Re-Match."
    const val couldNotMatch = "Could not identify this file. Try Re-Match or Manual Match."
}
