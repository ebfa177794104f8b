/*
 * An exception that records the request path whose server response was unreadable.
 */
package ai.zallavel.core.server

class InvalidServerResponseException(val path: String) : Exception("Unreadable response from $path")
