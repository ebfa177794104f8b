/*
 * Sorts map entries oldest first by their Instant values; arguments that are not map entries fail
 * the cast.
 */
package ai.zallavel.core.pipeline

import java.time.Instant

private class EmitEventInstantComparator<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((a as Map.Entry<*, Instant>).value, (b as Map.Entry<*, Instant>).value)
}
