package ai.zallavel.core.net

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Runs the call without blocking a thread (OkHttp's enqueue bridged to a coroutine) and hands back
 * the status code and the whole body as text. Any status comes back as-is; only a request that
 * produced no response throws, with OkHttp's own [IOException], so callers can still tell a
 * refused connection from a timeout. Cancelling the coroutine cancels the call.
 */
suspend fun Call.awaitStatusAndText(): Pair<Int, String> =
    suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // After cancellation OkHttp still reports a failure; only an active continuation
                // is resumed.
                if (cont.isActive) cont.resumeWithException(e)
            }

            // Runs on an OkHttp thread, so the whole body is read there rather than in the
            // coroutine.
            override fun onResponse(call: Call, response: Response) {
                val answer = try {
                    // use() closes the response even when reading the body throws.
                    response.use { it.code to it.body.string() }
                } catch (e: IOException) {
                    if (cont.isActive) cont.resumeWithException(e)
                    // Returning here keeps the success path below from resuming the continuation a
                    // second time.
                    return
                }
                // The coroutine may have been cancelled while the body was read; a cancelled
                // continuation is left alone.
                if (cont.isActive) cont.resume(answer)
            }
        })
    }
