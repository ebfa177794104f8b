/*
 * The request routing the stand-in servers share (ArrStubServer, MediaStubServer, BackendStub):
 * routes by method and path segments, where a `{name}` segment takes any one segment, and the
 * query string decoded.
 */
package ai.zallavel.stubs

import java.net.URLDecoder

/** One registered route: its method and its path's segments. */
internal interface StubRoute {
    val method: String
    val segments: List<String>
}

/** The route for [method] and the request's [segments], with its `{name}` values; the most literal route wins. */
internal fun <R : StubRoute> List<R>.match(method: String, segments: List<String>): Pair<R, Map<String, String>>? =
    filter { it.method == method && it.segments.size == segments.size }
        .mapNotNull { route ->
            val params = HashMap<String, String>()
            val ok = route.segments.indices.all { i ->
                val part = route.segments[i]
                if (part.startsWith("{")) { params[part.trim('{', '}')] = segments[i]; true } else part == segments[i]
            }
            if (ok) route to params else null
        }
        .maxByOrNull { (route, _) -> route.segments.count { !it.startsWith("{") } }

/** The query string's parameters, decoded. */
internal fun queryOf(rawQuery: String?): Map<String, String> =
    rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
    }

internal fun decode(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)
