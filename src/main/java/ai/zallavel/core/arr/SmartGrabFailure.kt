/*
 * Only connection failures pause all grabs, except a timeout while the service still responds.
 */
package ai.zallavel.core.arr

object SmartGrabFailure {
    fun pausesAllGrabs(
        isConnectionFailure: Boolean,
        isTimeout: Boolean,
        serviceResponds: Boolean,
    ): Boolean {
        if (!isConnectionFailure) return false
        return !(isTimeout && serviceResponds)
    }
}
