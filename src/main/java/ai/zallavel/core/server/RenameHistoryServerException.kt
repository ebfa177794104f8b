/*
 * Thrown by send for any non-success rename-history response, keeping its HTTP status.
 */
package ai.zallavel.core.server

class RenameHistoryServerException(val statusCode: Int) :
    Exception("Rename history server error (HTTP $statusCode)")
