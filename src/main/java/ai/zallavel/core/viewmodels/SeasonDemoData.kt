/*
 * Serves fixed season listings for demo mode through a single call, forSeries, which picks one of
 * two hard-coded five-episode lists by comparing the series id with one constant. The caller's
 * seriesId and seasonNumber are passed into every TMDBEpisode it builds. As a result, each
 * returned episode reports whatever season and series were asked for, while its titles, dates and
 * overview stay the same. Nothing is cached or shared between calls: each call allocates new lists
 * and a new Season. SEASON_VOTE_AVERAGE stands apart, since forSeries never reads it.
 */
package ai.zallavel.core.viewmodels

import ai.zallavel.core.tmdb.TMDBEpisode

/**
 * Built-in episode data for demo mode. UI/catalog metadata only (TMDB-style ids, titles,
 * overviews, still paths, ratings) — no playback credentials or Plex coordinates. Keyed by
 * series id; the `else` branch returns the fallback season for any other series.
 */
object SeasonDemoData {
    /** TMDB season vote average used in demo mode. */
    const val SEASON_VOTE_AVERAGE: Double = 8.3

    /**
     * This is the only series id with its own branch in forSeries. Every other id falls through to
     * the else list, including zero, negative or unknown ids. No id makes the call fail.
     */
    private const val STRANGER_THINGS = 66732

    /**
     * Season is a plain class, not a data class, so equality is by reference. Two forSeries calls
     * with the same arguments return Seasons that never compare equal, so callers that need to
     * detect a change must compare the episodes or the overview.
     */
    class Season(val episodes: List<TMDBEpisode>, val overview: String)

    /**
     * Never returns null or an empty list: both branches always yield exactly five episodes,
     * numbered 1 to 5 in list order. seasonNumber is not checked, so zero or a negative value is
     * copied into every episode as given. For example, forSeries(66732, 3) gives the first list
     * with each episode carrying season 3 and series 66732. forSeries(42, 2) gives the fallback
     * list with each episode carrying 42 and 2.
     */
    fun forSeries(seriesId: Int, seasonNumber: Int): Season =
        when (seriesId) {
            /**
             * This branch returns the same five episodes and overview for any seasonNumber. Asking
             * for season 2 gives back the season-one titles and air dates, relabelled only by the
             * season field passed into each episode.
             */
            STRANGER_THINGS -> Season(
                episodes = listOf(
                    TMDBEpisode(
                        1063850,
                        "Chapter One: The Vanishing of Will Byers",
                        "2016-07-15",
                        1,
                        seasonNumber,
                        null,
                        "On his way home from a friend's house, young Will sees something terrifying.",
                        "/6jSA6JpxNDV63aDXpmsUFCjCINb.jpg",
                        8.1,
                        49,
                        520,
                        seriesId,
                    ),
                    TMDBEpisode(
                        1063851,
                        "Chapter Two: The Weirdo on Maple Street",
                        "2016-07-15",
                        2,
                        seasonNumber,
                        null,
                        "Lucas, Mike and Dustin try to talk to Eleven about Will.",
                        "/8iA56ugQyHZmX81wSsNqwXjCE6F.jpg",
                        8.0,
                        56,
                        450,
                        seriesId,
                    ),
                    TMDBEpisode(
                        1063852,
                        "Chapter Three: Holly, Jolly",
                        "2016-07-15",
                        3,
                        seasonNumber,
                        null,
                        "An increasingly concerned Nancy looks for Barb and finds out what Jonathan's been up to.",
                        "/5snULpWQWp7aqFto7UbRcEkEyyS.jpg",
                        8.2,
                        52,
                        410,
                        seriesId,
                    ),
                    TMDBEpisode(
                        1063853,
                        "Chapter Four: The Body",
                        "2016-07-15",
                        4,
                        seasonNumber,
                        null,
                        "Refusing to believe Will is dead, Joyce tries to connect with her son.",
                        "/60wmC1e20HV8gu688GAhsWxqxPx.jpg",
                        8.3,
                        51,
                        400,
                        seriesId,
                    ),
                    TMDBEpisode(
                        1063854,
                        "Chapter Five: The Flea and the Acrobat",
                        "2016-07-15",
                        5,
                        seasonNumber,
                        null,
                        "Hopper breaks into the lab while Nancy and Jonathan confront a dark truth.",
                        "/exT4NW9EdXG1qLZHKJnRpq3gh1H.jpg",
                        8.1,
                        52,
                        390,
                        seriesId,
                    ),
                ),
                overview = "When a young boy vanishes, a small town uncovers a mystery involving secret experiments, terrifying supernatural forces, and one strange little girl.",
            )
            else -> Season(
                episodes = listOf(
                    TMDBEpisode(
                        2181581,
                        "When You're Lost in the Darkness",
                        "2023-01-15",
                        1,
                        seasonNumber,
                        null,
                        "Joel and Tess are tasked with smuggling Ellie out of the Boston quarantine zone.",
                        "/aRquEWm8wWF1dfa9uZ1TXLvVrKD.jpg",
                        8.3,
                        81,
                        420,
                        seriesId,
                    ),
                    TMDBEpisode(
                        2181582,
                        "Infected",
                        "2023-01-15",
                        2,
                        seasonNumber,
                        null,
                        "After escaping the QZ, Joel and Tess take Ellie into the ruins of Boston.",
                        "/vGf7chl6XL7o3yYc8A5m3kjz8px.jpg",
                        8.1,
                        53,
                        380,
                        seriesId,
                    ),
                    TMDBEpisode(
                        2181583,
                        "Long Long Time",
                        "2023-01-15",
                        3,
                        seasonNumber,
                        null,
                        "Ellie and Joel make their way to Bill and Frank's compound.",
                        "/bzy4hAtkY3OOInY4q6MJigLmC1m.jpg",
                        8.7,
                        76,
                        450,
                        seriesId,
                    ),
                    TMDBEpisode(
                        2181584,
                        "Please Hold to My Hand",
                        "2023-01-15",
                        4,
                        seasonNumber,
                        null,
                        "Joel and Ellie are joined by unexpected allies.",
                        "/szQ95jxKNrYWnCAJx8VC51iws5d.jpg",
                        7.9,
                        44,
                        320,
                        seriesId,
                    ),
                    TMDBEpisode(
                        2181585,
                        "Endure and Survive",
                        "2023-01-15",
                        5,
                        seasonNumber,
                        null,
                        "A familiar face helps Joel and Ellie on their journey.",
                        "/cX2z8FO9lKqZmBBTVF2G2favQRE.jpg",
                        8.5,
                        58,
                        390,
                        seriesId,
                    ),
                ),
                overview = "Joel is hired to smuggle Ellie out of an oppressive quarantine zone.",
            )
        }
}
