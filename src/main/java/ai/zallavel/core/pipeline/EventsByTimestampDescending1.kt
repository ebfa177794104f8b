/*
 * Orders PipelineEvent objects newest first by swapping arguments before comparing timestamps.
 */
package ai.zallavel.core.pipeline

private class EventsByTimestampDescending1<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((b as PipelineEvent).timestamp, (a as PipelineEvent).timestamp)
}
