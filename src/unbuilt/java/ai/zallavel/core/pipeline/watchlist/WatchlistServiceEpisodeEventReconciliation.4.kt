package ai.zallavel.core.pipeline.watchlist

// Writes the synced episode IDs and the known episodes to their caches, only when they changed.
internal fun WatchlistService.persistPlexEpisodeSyncedIds() {
    if (plexEpisodeDedupDirty) {
        // Snapshot the set into a list.
        plexEpisodeSyncedIdsCache.save(plexEpisodesSyncedIds.toList())
        knownPlexEpisodesCache.save(
            knownPlexEpisodes.mapValues { it.value.toList() },
        )
        // Reset only after both saves return, so a throwing save leaves the flag set for a retry.
        plexEpisodeDedupDirty = false
    }
}
