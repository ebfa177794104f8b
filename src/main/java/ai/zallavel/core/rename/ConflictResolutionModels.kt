/*
 * Adds read-only extension properties to ConflictResolutionStrategy so rename code can label,
 * store and classify strategies without changing the enum. rawValue and id both return the same
 * raw field, so the persisted value and the identity key are one string. description and icon use
 * when expressions with no else branch, so a constant added to the enum stops compilation until
 * both maps cover it. isDestructive has an else, so a new constant silently counts as
 * non-destructive.
 */
package ai.zallavel.core.rename

import ai.zallavel.core.settings.ConflictResolutionStrategy

// Extensions on ConflictResolutionStrategy. The enum itself lives in `ai.zallavel.core.settings`.

/** The persisted raw value of the strategy. */
val ConflictResolutionStrategy.rawValue: String get() = raw

/** The strategy is identified by its raw value. */
val ConflictResolutionStrategy.id: String get() = raw

/** User-facing description of each strategy. */
val ConflictResolutionStrategy.description: String get() = when (this) {
    ConflictResolutionStrategy.AUTO_NUMBER -> "Adds (2), (3), etc. to duplicate names"
    // This text names four attributes, while the size-based entries below say they ignore
    // resolution and codec, so the wording keeps these strategies apart for the user.
    ConflictResolutionStrategy.PREFER_HIGHEST_QUALITY -> "Scores resolution, source, codec & size to keep the best version"
    ConflictResolutionStrategy.PREFER_BEST_SOURCE -> "Keeps the best source (BluRay > WEB-DL > HDTV, etc.)"
    ConflictResolutionStrategy.PREFER_LARGEST_FILE -> "Keeps the largest file by size only (ignores resolution/codec metadata)"
    ConflictResolutionStrategy.PREFER_SMALLEST_FILE -> "Keeps the smallest file by size only (ignores resolution/codec metadata)"
    ConflictResolutionStrategy.PREFER_NEWEST -> "Keeps the most recently created file"
    ConflictResolutionStrategy.PREFER_OLDEST -> "Keeps the oldest file by creation date"
    ConflictResolutionStrategy.APPEND_QUALITY -> "Adds quality identifier (720p, 1080p, 4K)"
    ConflictResolutionStrategy.APPEND_SOURCE -> "Adds source identifier (BluRay, WEB-DL, etc.)"
    ConflictResolutionStrategy.APPEND_CODEC -> "Adds codec identifier (H.264, H.265, AV1)"
    ConflictResolutionStrategy.APPEND_DATE -> "Adds creation date to filename"
    ConflictResolutionStrategy.APPEND_FILE_SIZE -> "Adds file size indicator"
    // SKIP_CONFLICTS leaves files unrenamed but is not in the prefer family, so isDestructive
    // reports false for it.
    ConflictResolutionStrategy.SKIP_CONFLICTS -> "Doesn't rename files that would conflict"
    ConflictResolutionStrategy.MANUAL_REVIEW -> "Let me decide for each conflict"
}

/** Icon token for each strategy. */
val ConflictResolutionStrategy.icon: String get() = when (this) {
    ConflictResolutionStrategy.AUTO_NUMBER -> "number.circle"
    ConflictResolutionStrategy.PREFER_HIGHEST_QUALITY -> "star.fill"
    ConflictResolutionStrategy.PREFER_BEST_SOURCE -> "crown.fill"
    ConflictResolutionStrategy.PREFER_LARGEST_FILE -> "chart.bar.fill"
    ConflictResolutionStrategy.PREFER_SMALLEST_FILE -> "chart.bar"
    ConflictResolutionStrategy.PREFER_NEWEST -> "clock.fill"
    ConflictResolutionStrategy.PREFER_OLDEST -> "clock"
    // APPEND_QUALITY, APPEND_SOURCE and APPEND_CODEC share tag.fill, so an icon token cannot be
    // mapped back to one strategy; use id for that.
    ConflictResolutionStrategy.APPEND_QUALITY -> "tag.fill"
    ConflictResolutionStrategy.APPEND_SOURCE -> "tag.fill"
    ConflictResolutionStrategy.APPEND_CODEC -> "tag.fill"
    ConflictResolutionStrategy.APPEND_DATE -> "calendar"
    ConflictResolutionStrategy.APPEND_FILE_SIZE -> "info.circle"
    ConflictResolutionStrategy.SKIP_CONFLICTS -> "xmark.circle"
    ConflictResolutionStrategy.MANUAL_REVIEW -> "hand.raised.fill"
}

/** True for the prefer* family, which keeps one file of a conflict and drops the others. */
val ConflictResolutionStrategy.isDestructive: Boolean
    get() = when (this) {
        // These six return true, while AUTO_NUMBER, the five APPEND entries, SKIP_CONFLICTS and
        // MANUAL_REVIEW reach else and return false.
        ConflictResolutionStrategy.PREFER_HIGHEST_QUALITY, ConflictResolutionStrategy.PREFER_BEST_SOURCE,
        ConflictResolutionStrategy.PREFER_LARGEST_FILE, ConflictResolutionStrategy.PREFER_SMALLEST_FILE,
        ConflictResolutionStrategy.PREFER_NEWEST, ConflictResolutionStrategy.PREFER_OLDEST -> true
        else -> false
    }
