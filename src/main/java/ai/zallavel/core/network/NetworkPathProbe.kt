/*
 * A single-method source of the NetworkPath readings that NetworkMonitor polls.
 */
package ai.zallavel.core.network

fun interface NetworkPathProbe {
    fun current(): NetworkPath
}
