package ai.zallavel.core.arr

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException

/** Whether a grab failed before the request plausibly reached Radarr. */
fun grabWasNeverDelivered(error: IOException): Boolean = error is ConnectException ||
    error is UnknownHostException || error is NoRouteToHostException
