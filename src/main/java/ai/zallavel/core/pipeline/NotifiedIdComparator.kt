package ai.zallavel.core.pipeline

import java.util.UUID

/**
 * Comparator for the notified organized item ids — sorts UUIDs by their string form.
 */
private class NotifiedIdComparator : Comparator<UUID> {
    /**
     * Comparing the string forms gives an ordering that can differ from UUID.compareTo, which
     * compares the values as signed longs.
     */
    override fun compare(a: UUID, b: UUID): Int =
        DeviceStateCloudKitManager.uuidString(a).compareTo(DeviceStateCloudKitManager.uuidString(b))
}
