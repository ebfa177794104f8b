/*
 * A fixed set of outcomes for one file: rename to a given name, skip, or delete.
 */
package ai.zallavel.core.rename

sealed class ResolutionAction {
    data class Rename(val to: String) : ResolutionAction()
    data object Skip : ResolutionAction()
    data object Delete : ResolutionAction()
}
