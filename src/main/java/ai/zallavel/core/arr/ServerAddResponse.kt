/*
 * Holds the single integer id of a server-add response.
 */
package ai.zallavel.core.arr

data class ServerAddResponse(val id: Int)
