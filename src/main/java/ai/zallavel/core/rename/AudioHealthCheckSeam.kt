package ai.zallavel.core.rename

import java.io.File

/**
 * Audio-health check for a media file; may return null.
 */
interface AudioHealthCheckSeam {
    /**
     * A null result means no verdict was reached for this file.
     */
    suspend fun evaluate(fileURL: File): AudioHealthVerdict?
}
