/*
 * Builds a byte-count label: zero and magnitudes below 1000 use fixed wording, and larger values
 * shrink by 1000 per unit step.
 */
package ai.zallavel.core.rename

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 1000-based byte-count labels: at most 2 decimals, trailing zeros trimmed, magnitude
 * capped at EB.
 */
internal object ByteCountFormat {
    fun file(byteCount: Long): String {
        if (byteCount == 0L) return "Zero KB"
        val magnitude = Math.abs(byteCount.toDouble())
        if (magnitude < 1000) {
            return if (magnitude == 1.0) "$byteCount byte" else "$byteCount bytes"
        }
        val units = listOf("KB", "MB", "GB", "TB", "PB", "EB")
        // Decimal places are matched to units by index: none for KB, one for MB.
        val decimals = listOf(0, 1, 2, 2, 2, 2)
        var value = byteCount / 1000.0
        var unit = 0
        // Example: 1234567 becomes 1234.567, then 1.234567 at MB, printed as 1.2 MB.
        while (Math.abs(value) >= 1000 && unit < units.size - 1) {
            value /= 1000.0
            unit++
        }
        return BigDecimal(value)
            .setScale(decimals[unit], RoundingMode.HALF_EVEN)
            .stripTrailingZeros()
            .toPlainString() + " " + units[unit]
    }
}
