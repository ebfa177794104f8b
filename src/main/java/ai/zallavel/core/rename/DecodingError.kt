/*
 * An Exception subclass that carries only a message string.
 */
package ai.zallavel.core.rename

class DecodingError(message: String) : Exception(message)
