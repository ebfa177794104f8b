/*
 * Holds a file-private constant for the HTTP not-found status code.
 */
package ai.zallavel.core.rename

private const val HTTP_NOT_FOUND = 404
