package ai.zallavel.core.rename

/** Splits a file name into its extension and the name without it. */
object PathParts {
    fun pathExtension(name: String): String {
        val dot = name.lastIndexOf('.')
        // A leading dot or a trailing dot yields no extension, so ".bashrc" and "file." return "".
        return if (dot > 0 && dot != name.length - 1) {
            name.substring(dot + 1)
        } else {
            ""
        }
    }

    fun deletingPathExtension(name: String): String {
        val ext = pathExtension(name)
        return if (ext.isEmpty()) {
            name
        } else {
            // Drops the extension plus its dot: "show.s01e02.mkv" becomes "show.s01e02".
            name.substring(0, name.length - ext.length - 1)
        }
    }
}
