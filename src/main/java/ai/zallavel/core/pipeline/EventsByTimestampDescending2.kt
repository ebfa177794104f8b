/*
 * Compares PipelineEvent timestamps with b before a, so later events sort first.
 */
package ai.zallavel.core.pipeline

private class EventsByTimestampDescending2<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((b as PipelineEvent).timestamp, (a as PipelineEvent).timestamp)
}
