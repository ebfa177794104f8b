package ai.zallavel.core.arr

import org.json.JSONObject

/** A history record's dropped (source) and imported (final) paths, null-normalized. */
data class ArrImportPaths(val droppedPath: String?, val importedPath: String?) {
    companion object {
        fun fromJson(o: JSONObject?): ArrImportPaths? = o?.let {
            // Absent or null fields become null rather than throwing, so either path may be
            // missing.
            ArrImportPaths(it.optStringOrNull("droppedPath"), it.optStringOrNull("importedPath"))
        }
    }
}
