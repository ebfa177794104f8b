package ai.zallavel.core.lists

import java.util.Locale

/**
 * Ladder values for the threshold pickers.
 */
object CuratedLadder {
    /** 0, then 10 to 240 in steps of 10; the only ladder that includes 0. */
    val runtime: List<Int> = listOf(0) + (10..240 step 10).toList()

    /** Percentages, 10 to 100 in steps of 5. */
    val percent: List<Int> = (10..100 step 5).toList()

    /** IMDb vote counts. */
    val imdbVotes: List<Int> =
        listOf(1_000, 5_000, 10_000, 25_000, 50_000, 100_000, 250_000, 500_000, 1_000_000)

    /** 0.5-10 in half-point steps. */
    val ratingSteps: List<Double> = (1..20).map { it * 0.5 }

    /** 0.5-4 in half-point steps. */
    val stars: List<Double> = (1..8).map { it * 0.5 }

    /** Lowest vote count a list can ask for. */
    const val VOTES_FLOOR = 50

    /** Vote-count thresholds. */
    val votes: List<Int> =
        listOf(100, 250, 500, 1_000, 2_500, 5_000, 10_000, 25_000, 50_000, 100_000)

    /** Day spans, from a week to ten years. */
    val days: List<Int> = listOf(7, 14, 30, 60, 90, 180, 365, 730, 1825, 3650)

    /** Item caps. */
    val maxItems: List<Int> =
        listOf(10, 20, 25, 50, 75, 100, 150, 200, 250, 300, 400, 500)

    /** Formatted count followed by " votes". */
    fun votesLabel(n: Int): String = "${CuratedFilterKind.count(n)} votes"

    /** Note under the votes picker; null describes the floor itself. */
    fun votesNote(value: Int?): String = when (value) {
        // The null case formats the floor through votesLabel, so it reads like "50 votes is the
        // lowest a list can ask for."
        null -> "${votesLabel(VOTES_FLOOR)} is the lowest a list can ask for."
        else -> "Only titles with at least ${votesLabel(value)}. " +
            "The lowest is ${CuratedFilterKind.count(VOTES_FLOOR)}."
    }

    /** The next rung above `after`, or null at the ladder's end. */
    fun <T : Comparable<T>> next(after: T, ladder: List<T>): T? =
        ladder.firstOrNull { it > after }

    /** The next rung below `before`, or null at the ladder's floor. */
    fun <T : Comparable<T>> previous(before: T, ladder: List<T>): T? =
        ladder.lastOrNull { it < before }

    /** Duration in days; multiples of 365 read in years. */
    fun days(n: Int): String = when {
        // A multiple of 365 reads in years: 730 gives "2 years", 3650 gives "10 years". 400 is not
        // a multiple and reads "400 days".
        n >= 365 && n % 365 == 0 -> if (n == 365) "1 year" else "${n / 365} years"
        // Only exactly 1 takes the singular; 0 and negatives fall through to "0 days" and "-3
        // days".
        n == 1 -> "1 day"
        else -> "$n days"
    }

    /** Trailing ".0" dropped: "8", "7.5". */
    fun rating(value: Double): String =
        if (value == kotlin.math.floor(value)) value.toInt().toString()
        else String.format(Locale.ROOT, "%.1f", value)
}
