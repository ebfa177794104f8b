package ai.zallavel.core.server

/** Another device linked to the signed-in account. */
data class LinkedDevice(
    val deviceUserId: String,
    val canonicalUserId: String,
    val linkedAt: Double,
    val linkedVia: String,
)
