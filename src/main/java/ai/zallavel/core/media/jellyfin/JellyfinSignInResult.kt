package ai.zallavel.core.media.jellyfin

/** Result of signing in: the connection, the library names and a sample item. */
data class JellyfinSignInResult(
    val connection: JellyfinConnection,
    val libraryNames: List<String>,
    val sampleItem: JellyfinItem,
)
