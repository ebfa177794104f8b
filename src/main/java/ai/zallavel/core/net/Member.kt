/*
 * Member record: id, name, owner flag, join time, plus three fields defaulting to null.
 */
package ai.zallavel.core.net

data class Member(
    val userId: String,
    val name: String?,
    val isOwner: Boolean,
    val joinedAt: String?,
    val inviteId: String? = null,
    val maxAge: Int? = null,
    val requestLimit: Int? = null,
)
