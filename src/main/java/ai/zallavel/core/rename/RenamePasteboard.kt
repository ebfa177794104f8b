/*
 * Abstracts a pasteboard that takes a string through one write method.
 */
package ai.zallavel.core.rename

interface RenamePasteboard {

    fun setString(string: String)
}
