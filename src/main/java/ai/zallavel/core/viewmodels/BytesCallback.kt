package ai.zallavel.core.viewmodels

import java.io.IOException
import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Resumes with the response body's bytes on a 200 response, or with null on a failed call,
 * any other status, or an error while reading the body.
 */
class BytesCallback(private val continuation: CancellableContinuation<ByteArray?>) : Callback {
    /**
     * The isActive check keeps a late failure from resuming a continuation already cancelled or
     * resumed.
     */
    override fun onFailure(call: Call, e: IOException) {
        if (continuation.isActive) continuation.resume(null)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, including the early null for a non-200 code.
        val bytes = response.use { r ->
            if (r.code != 200) return@use null
            try {
                // A 200 with no body also yields null.
                r.body?.bytes()
            } catch (e: IOException) {
                null
            }
        }
        // Resumes exactly once, with null on any non-200 status or read error.
        if (continuation.isActive) continuation.resume(bytes)
    }
}
