/*
 * Read-only view exposing only whether a Radarr connection is connected.
 */
package ai.zallavel.core.rename

interface RenameRadarrConnection { val isConnected: Boolean }
