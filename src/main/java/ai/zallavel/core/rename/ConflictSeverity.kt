/*
 * Ranks how serious a conflict is on four levels, ordered low to critical, and maps each level to
 * a color name and an icon name for display.
 */
package ai.zallavel.core.rename

enum class ConflictSeverity {
    low, warning, high, critical;

    val color: String
        get() = when (this) {
            low -> "blue"
            warning -> "orange"
            high -> "red"
            critical -> "teal"
        }

    val icon: String
        get() = when (this) {
            low -> "info.circle.fill"
            warning -> "exclamationmark.triangle.fill"
            high -> "exclamationmark.octagon.fill"
            critical -> "exclamationmark.3.fill"
        }
}
