/*
 * Holds a lookup result: a found flag, a nullable rating key, and an unreachable flag defaulting
 * to false.
 */
package ai.zallavel.core.rename

data class RenamePlexMovieLookup(
    val found: Boolean,
    val ratingKey: String?,
    val unreachable: Boolean = false,
)
