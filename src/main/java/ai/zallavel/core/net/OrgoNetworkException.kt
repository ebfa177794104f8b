package ai.zallavel.core.net

/**
 * Thrown when the request never produced an HTTP response — connection refused, DNS failure,
 * timeout, TLS handshake error, etc. (Any HTTP response, whatever its status, is returned as-is.)
 * The thrown OrgoNetworkException lets a caller branch on "could not reach the host"; [cause] is
 * the underlying IOException for diagnostics.
 */
class OrgoNetworkException(cause: Throwable) :
    Exception("The request did not reach the server.", cause)
