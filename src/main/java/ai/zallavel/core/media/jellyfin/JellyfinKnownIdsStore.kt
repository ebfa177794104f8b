/*
 * Persists each server's known media IDs as JSON in its own file. Loading falls back to an empty
 * set when the file is missing or cannot be read or parsed, and saving writes a temporary file
 * that is then renamed over the target.
 */
package ai.zallavel.core.media.jellyfin

import ai.zallavel.core.logging.AppLogger
import java.io.File

/**
 * Datei-gestützter Store der bekannten Jellyfin-Medien-IDs, eine
 * JSON-Datei `jellyfinKnownIdsV1-<serverId>.json` pro Server in
 * [directory].
 *
 * Fehlende oder unlesbare Dateien ergeben einen leeren Satz;
 * Schreibfehler werden als Warnung protokolliert.
 */
class JellyfinKnownIdsStore(private val directory: File) {

    private fun file(serverId: String): File =
        File(directory, "jellyfinKnownIdsV1-$serverId.json")

    fun load(serverId: String): KnownMediaIds {
        val text = runCatching {
            file(serverId).takeIf { it.exists() }?.readText()
        }.getOrNull() ?: return KnownMediaIds()

        // Text that does not parse to an object also yields an empty set, as does a failing
        // fromJson.
        val obj = parseObject(text) ?: return KnownMediaIds()
        return runCatching { KnownMediaIds.fromJson(obj) }.getOrNull() ?: KnownMediaIds()
    }

    fun save(known: KnownMediaIds, serverId: String) {
        try {
            directory.mkdirs()
            val target = file(serverId)
            val tmp = File(directory, target.name + ".tmp")
            tmp.writeText(known.toJson().toString())
            // When renaming over the existing file fails, the old file is deleted and the rename
            // is tried once more.
            if (!tmp.renameTo(target)) {
                target.delete()
                tmp.renameTo(target)
            }
        } catch (e: Exception) {
            AppLogger.warning("Jellyfin known ids could not be saved: ${e.described}")
        }
    }

}
