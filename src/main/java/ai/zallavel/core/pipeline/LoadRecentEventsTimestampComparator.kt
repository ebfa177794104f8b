/*
 * Sorts PipelineEvent values newest first, because b's timestamp is compared before a's.
 */
package ai.zallavel.core.pipeline

private class LoadRecentEventsTimestampComparator<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((b as PipelineEvent).timestamp, (a as PipelineEvent).timestamp)
}
