/*
 * Joins a base path with percent-encoded segments and refuses dot segments; the String extensions
 * call the same top-level functions.
 */
package ai.zallavel.core.net

import java.net.URLEncoder

fun serverPath(base: String, vararg segments: String): String =
    segments.fold(base.trimEnd('/')) { path, segment ->
        "$path/${encodedPathSegment(segment)}"
    }

fun encodedPathSegment(value: String): String {
    require(value != "." && value != "..") { "A path segment cannot be '$value'" }
    // URLEncoder form-encodes spaces as '+', so they become %20 here; a literal '+' is already
    // encoded as %2B and stays intact.
    return URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")
}

/** [serverPath] called on the base path, as `"v1/device-state".serverPath(userId)`. */
@JvmName("serverPathOn")
fun String.serverPath(vararg segments: String): String = serverPath(base = this, segments = segments)

/** [encodedPathSegment] called on the value. */
@JvmName("encodedPathSegmentOn")
fun String.encodedPathSegment(): String = encodedPathSegment(this)
