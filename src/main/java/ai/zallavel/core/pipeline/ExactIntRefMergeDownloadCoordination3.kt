/*
 * Lets the companion's exactInt be passed as a function; invoke simply forwards its argument.
 */
package ai.zallavel.core.pipeline

internal class ExactIntRefMergeDownloadCoordination3(private val receiver: DeviceStateCloudKitManager.Companion) : (Any?) -> Int? {
    override fun invoke(input: Any?): Int? = receiver.exactInt(input)
}
