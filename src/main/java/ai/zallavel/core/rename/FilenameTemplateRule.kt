package ai.zallavel.core.rename

/**
 * Filename template single-required-token rule: the token without which a media type's names
 * could not be resolved. Movies need {Title}; series need {Series Title}.
 */
object FilenameTemplateRule {
    /** The token a template for media of type [for] must feature to be resolvable. */
    fun requiredToken(`for`: MediaType): String =
        if (`for` == MediaType.movie) "{Title}" else "{Series Title}"

    /**
     * [template] with [requiredToken] guaranteed present: a template already featuring it is
     * returned verbatim; an empty template becomes the token; otherwise the token is prepended
     * to the trimmed template as "$token - $existing", or "$token $existing" when the existing
     * template opens with "(".
     */
    fun effective(template: String, `for`: MediaType): String {
        val token = requiredToken(`for`)
        // Checked on the trimmed text, but a hit returns the template untrimmed.
        if (token in template.swiftTrimmingWhitespaces()) return template
        val trimmed = template.swiftTrimmingWhitespaces()
        if (trimmed.isEmpty()) return token
        // A template opening with "(" gets a plain space, e.g. "({Year})" becomes "{Title}
        // ({Year})"; otherwise " - " is used.
        val separator = if (trimmed.startsWith("(")) " " else " - "
        return "$token$separator$trimmed"
    }
}
