package ai.zallavel.core.net

/** The account's sign-ins and its primary email, as `GET v1/account` answers them. */
data class AccountIdentities(
    val primaryEmail: String?,
    val identities: List<AccountIdentity>,
)
