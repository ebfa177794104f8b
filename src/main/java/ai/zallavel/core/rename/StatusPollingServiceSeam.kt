/*
 * Two episode-keyed calls: one suspends a gate for replacement, one queries replacement requests.
 */
package ai.zallavel.core.rename

interface StatusPollingServiceSeam {
    fun suspendPlexGateForReplacement(sonarrId: Int, season: Int, episode: Int)
    fun isReplacementRequested(sonarrId: Int?, season: Int, episode: Int): Boolean
}
