/*
 * Holds the link state from one probe reading.
 */
package ai.zallavel.core.network

data class NetworkPath(val isConnected: Boolean, val isExpensive: Boolean)
