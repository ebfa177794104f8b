/*
 * Works out whether the device has a connection by looking at the host's network interfaces, and
 * serves as NetworkMonitor's default probe.
 */
package ai.zallavel.core.network

import java.net.NetworkInterface

object InterfaceProbe : NetworkPathProbe {
    override fun current(): NetworkPath {
        // If the interfaces can't be enumerated, assume a connection is available.
        val up = try {
            // Reports connected once any interface is up, not loopback, not virtual and has an
            // address. A null enumeration yields false, and isExpensive is always false.
            NetworkInterface.getNetworkInterfaces()
                ?.toList()
                ?.any { nic ->
                    nic.isUp && !nic.isLoopback && !nic.isVirtual && nic.inetAddresses.hasMoreElements()
                }
                ?: false
        } catch (_: Throwable) {
            true
        }
        return NetworkPath(isConnected = up, isExpensive = false)
    }
}
