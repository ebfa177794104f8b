/*
 * Origin of a rename, where every source except manual counts as automatic.
 */
package ai.zallavel.core.rename

enum class RenameSource {
    manual,
    watcher,
    reconciler;

    val isAutomatic: Boolean get() = this != manual
}
