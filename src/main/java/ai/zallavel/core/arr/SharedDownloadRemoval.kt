/*
 * Enumerates one refusal and three every-sibling conditions for removing a shared download.
 */
package ai.zallavel.core.arr

enum class SharedDownloadRemoval {
    REFUSE,
    EVERY_SIBLING_ALREADY_IMPORTED,
    EVERY_SIBLING_HOLDS_NO_DATA,
    EVERY_SIBLING_UNIMPORTABLE,
}
