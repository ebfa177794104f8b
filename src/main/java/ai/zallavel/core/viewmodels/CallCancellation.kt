package ai.zallavel.core.viewmodels

import okhttp3.Call

/** Cancels `call` when the waiting continuation is cancelled, so the request doesn't keep running. */
internal class CallCancellation(private val call: Call) : (Throwable?) -> Unit {
    /**
     * The throwable is ignored; any completion handed to this handler cancels the call.
     */
    override fun invoke(it: Throwable?) {
        call.cancel()
    }
}
