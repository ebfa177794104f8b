/*
 * Holds two nullable strings, an invite id and an email; neither is required.
 */
package ai.zallavel.core.net

data class MemberRemoval(val inviteId: String?, val invitePlexEmail: String?)
