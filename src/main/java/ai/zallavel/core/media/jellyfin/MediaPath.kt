package ai.zallavel.core.media.jellyfin

import java.text.Normalizer

/**
 * Path normalisation for matching.
 */
object MediaPath {
    /**
     * Unicode NFC normalisation, so composed and decomposed forms of the same
     * path compare equal.
     */
    fun key(path: String): String = Normalizer.normalize(path, Normalizer.Form.NFC)
}
