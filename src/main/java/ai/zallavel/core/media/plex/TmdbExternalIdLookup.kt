package ai.zallavel.core.media.plex

/**
 * Maps an id from another catalogue, named by source, to a TMDB id.
 */
public interface TmdbExternalIdLookup {

    /**
     * First TMDB id found for [externalId] from [source], or null when none is found.
     */
    public suspend fun firstTmdbId(externalId: String, source: String): Int?
}
