/*
 * Generic holder for one nullable value, compared by value.
 */
package ai.zallavel.core.rename

data class RenameSome<T>(val value: T?)
