package ai.zallavel.core.rename

/** Adds two longs, clamping to Long.MAX_VALUE instead of overflowing on a positive increment. */
fun saturatingAdd(current: Long, increment: Long): Long {
    val sum = current + increment
    // A negative increment is never clamped, so underflow still wraps.
    return if (increment > 0 && sum < current) Long.MAX_VALUE else sum
}
