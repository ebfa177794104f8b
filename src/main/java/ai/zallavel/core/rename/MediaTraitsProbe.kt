package ai.zallavel.core.rename

import java.io.File

/**
 * Reads [DuplicateFileVerdict.Traits] from a media file. Only `.mkv` files are
 * parsed; every other container yields no traits.
 */
internal object MediaTraitsProbe {
    fun traits(of: File): DuplicateFileVerdict.Traits? {
        // Only Matroska is parsed; other extensions and unparseable files both give null, so
        // callers cannot tell "no traits" from "unreadable".
        if (of.swiftPathExtension.lowercase() != "mkv") return null
        val info = MatroskaTrackParser.parseTrackLanguages(of) ?: return null
        return traits(info)
    }

    fun traits(from: List<MatroskaTrackParser.TrackInfo>): DuplicateFileVerdict.Traits =
        DuplicateFileVerdict.Traits(
            width = from.firstOrNull { it.trackType == 1 }?.pixelWidth,
            audioLanguages = from.filter { it.trackType == 2 }.map { it.language },
        )
}
