package ai.zallavel.core.arr

import java.io.File

/**
 * Resolves which of the given TV roots already holds a show folder, so an `/add` lands a series
 * in the root that physically has it rather than always the user's default.
 *
 * Returns the first root in [among] with a directory named [containing]; an empty folder name
 * never matches.
 */
object ExistingShowFolder {
    /**
     * Order of [among] decides ties: when several roots hold the folder, the first listed wins.
     */
    fun root(containing: String, among: List<File>): File? {
        // File(root, "") names the root itself, which is a directory, so without this every
        // existing root would match.
        if (containing.isEmpty()) return null
        // isDirectory is false for missing paths and plain files, so a file with the show's name
        // is not taken as its folder.
        return among.firstOrNull { File(it, containing).isDirectory }
    }
}
