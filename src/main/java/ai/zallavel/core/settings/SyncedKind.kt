/*
 * Tags how a synced setting is read and written: boolean, integer or string.
 */
package ai.zallavel.core.settings

enum class SyncedKind { BOOL, INT, STRING }
