package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.media.MediaHttp
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Finds Jellyfin servers by probing hosts concurrently with the unauthenticated
 *  public-info request. */
object JellyfinDiscovery {
    const val PORT = 8096

    data class Found(val address: String, val serverId: String, val name: String)

    /** Probe this device's own IPv4 addresses plus the loopback address (a Jellyfin
     *  running on this device) for a Jellyfin server, returning one entry per server
     *  deduplicated by server ID (see [preferred]). */
    suspend fun find(
        http: MediaHttp,
        timeout: Double = 1.5,
    ): List<Found> = find(interfaceAddresses() + "127.0.0.1", http, timeout)

    /** Probe an explicit host list (no network enumeration), returning one entry per
     *  server deduplicated by server ID (see [preferred]). */
    suspend fun find(
        hosts: List<String>,
        http: MediaHttp,
        timeout: Double,
        /** Jellyfin's port; a setting so a run can probe a server elsewhere. */
        port: Int = PORT,
    ): List<Found> =
        coroutineScope {
            /**
             * All hosts are probed at once, so total time is about one timeout, 1.5 seconds by
             * default, rather than one per host.
             */
            val jobs =
                hosts.map { host ->
                    async {
                        val url = "http://$host:$port"
                        // Never trust a probe address we can't parse as a URL.
                        url.toHttpUrlOrNull() ?: return@async null
                        // Any failure, whether a refused connection, a timeout or a non-Jellyfin
                        // reply, drops this host and leaves the other probes running.
                        try {
                            val info = JellyfinClient.publicInfo(url, http, timeout)
                            Found(address = url, serverId = info.serverId, name = info.serverName)
                        } catch (e: Exception) {
                            // Cancellation must propagate, or a cancelled discovery would be read
                            // as "not a Jellyfin server" and the other probes would keep running.
                            e.rethrowIfCancelled()
                            null // not a Jellyfin server
                        }
                    }
                }
            /**
             * Results keep the order of `hosts`, because awaitAll returns them in job order, not
             * completion order.
             */
            preferred(jobs.awaitAll().filterNotNull())
        }

    /** One entry per server ID: a non-loopback occurrence replaces a loopback one (the
     *  address other devices on the LAN can actually reach, vs an on-device loopback
     *  address only reachable by this device itself), preserving first-seen order. A
     *  server seen on both loopback and the LAN is a single entry, not two. */
    fun preferred(answers: List<Found>): List<Found> {
        val byId = HashMap<String, Found>()
        // The HashMap has no order, so first-seen IDs are tracked separately and a later
        // replacement keeps the original position.
        val order = ArrayList<String>()
        for (entry in answers) {
            val existing = byId[entry.serverId]
            if (existing == null) {
                byId[entry.serverId] = entry
                order.add(entry.serverId)
            } else if (isLoopback(existing.address) && !isLoopback(entry.address)) {
                byId[entry.serverId] = entry
            }
        }
        return order.mapNotNull { byId[it] }
    }

    /** True if `url`'s host is loopback - "localhost", any 127.x.x.x address, or IPv6
     *  "::1" - i.e. reachable only from this same device. */
    fun isLoopback(url: String): Boolean {
        // An unparseable URL gives an empty host, which counts as not loopback.
        val host = url.toHttpUrlOrNull()?.host?.lowercase(Locale.ROOT).orEmpty()
        return host == "localhost" || host.startsWith("127.") || host == "::1"
    }

    /** This device's IPv4 addresses (all non-loopback up interfaces). */
    private fun interfaceAddresses(): List<String> {
        val result = mutableListOf<String>()
        // getNetworkInterfaces() can be null or throw; either way discovery falls back
        // to an empty list rather than failing.
        val interfaces =
            runCatching {
                NetworkInterface
                    .getNetworkInterfaces()
                    ?.toList()
            }.getOrNull()
                ?: return result
        for (iface in interfaces) {
            // An interface whose state can't be read is skipped rather than aborting enumeration.
            if (!runCatching { iface.isUp && !iface.isLoopback }.getOrDefault(false)) continue
            for (addr in iface.inetAddresses.toList()) {
                if (addr is Inet4Address) {
                    val ip = addr.hostAddress
                    // An address on several interfaces is listed, and so probed, only once.
                    if (ip !in result) result.add(ip)
                }
            }
        }
        return result
    }
}
