/*
 * Pairs a server base string with its access token as one immutable value.
 */
package ai.zallavel.core.viewmodels

data class PlexServerRef(val serverBase: String, val token: String)
