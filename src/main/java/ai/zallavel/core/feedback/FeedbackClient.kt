/*
 * Posts a feedback payload's text fields and file attachments as one multipart form and turns the
 * HTTP result into a FeedbackOutcome. send builds the body, runs the blocking call on the IO
 * dispatcher, and hands the status and body text to the companion's outcome, which is a pure
 * function that can be called on its own.
 */
package ai.zallavel.core.feedback

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Sends feedback as a multipart form post. */
class FeedbackClient(
    base: OkHttpClient,
    /** Where the form is posted; the Nowlark endpoint by default, a setting so a local server can take it. */
    private val formsBaseUrl: () -> String = { NowlarkForms.baseUrl },
) : FeedbackTransport {
    // Derived from the injected client, so its other settings carry over, with a 30-second limit
    // on the whole call.
    private val client: OkHttpClient = base.newBuilder().callTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS).build()

    override suspend fun send(payload: FeedbackPayload): FeedbackOutcome = withContext(Dispatchers.IO) {
        // A random boundary; Locale.ROOT keeps the uppercasing independent of the device locale.
        val boundary = "zallavel-${java.util.UUID.randomUUID().toString().uppercase(java.util.Locale.ROOT)}"
        val body = MultipartBody.Builder(boundary).setType(MultipartBody.FORM)
        payload.fields.forEach { f ->
            body.addFormDataPart(f.name, f.value)
        }
        payload.files.forEach { f ->
            body.addFormDataPart(f.fieldName, f.filename, f.data.toRequestBody(f.contentType.toMediaType()))
        }
        val request = Request.Builder().url(formsBaseUrl() + "/v1/forms/zallavel").post(body.build()).build()
        // Connection failures and timeouts surface as IOException and become RetryLater instead of
        // being thrown; use closes the response even if reading the body fails.
        try {
            client.newCall(request).execute().use { resp -> outcome(resp.code, resp.body.string()) }
        } catch (_: IOException) {
            FeedbackOutcome.RetryLater
        }
    }

    companion object {
        private const val TIMEOUT_SECONDS = 30L

        /** Maps an HTTP status and response body to a feedback outcome. */
        fun outcome(status: Int, text: String): FeedbackOutcome {
            // A body that is not JSON gives null, so the branches below fall back to fixed text;
            // for example, 201 with body {"id":""} yields Sent("unavailable").
            val json = runCatching { JSONObject(text) }.getOrNull()
            return when {
                status in 200..299 -> FeedbackOutcome.Sent(json?.optString("id")?.takeIf { it.isNotEmpty() } ?: "unavailable")
                status == 429 -> FeedbackOutcome.Rejected("You've sent a few of these already. Try again later.", true)
                // Server errors, request timeout and status 0 are treated as transient.
                status in 500..599 || status == 0 || status == 408 -> FeedbackOutcome.RetryLater
                else -> FeedbackOutcome.Rejected(json?.optString("message")?.takeIf { it.isNotEmpty() } ?: "That message could not be sent.")
            }
        }
    }
}
