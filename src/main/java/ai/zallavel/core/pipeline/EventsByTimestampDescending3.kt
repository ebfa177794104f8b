/*
 * Descending timestamp order for PipelineEvent values, achieved by reversing the arguments.
 */
package ai.zallavel.core.pipeline

private class EventsByTimestampDescending3<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((b as PipelineEvent).timestamp, (a as PipelineEvent).timestamp)
}
