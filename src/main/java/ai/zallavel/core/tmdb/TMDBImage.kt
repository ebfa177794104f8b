/*
 * isVector matches the ".svg" ending case-insensitively, so "poster.SVG" counts too.
 */
package ai.zallavel.core.tmdb

import java.util.Locale

data class TMDBImage(
    val filePath: String,
    val iso6391: String?,
    val voteAverage: Double?
) {
    val isVector: Boolean
        get() = filePath.lowercase(Locale.ROOT).endsWith(".svg")
}
