/*
 * Data class around one integer id, giving value equality and copy().
 */
package ai.zallavel.core.rename

data class RematchIndex(val id: Int)
