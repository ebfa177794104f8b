package ai.zallavel.core.pipeline

/**
 * The shared no-media-server wait contract: the literal [diagnostic] an
 * adapter writes, and the [plainReason] the household notice shows in its
 * place.
 */
object NoMediaServerWait {
    /**
     * This literal is matched as written, so changing it changes what the household notice
     * recognises.
     */
    const val diagnostic = "No media server is connected"

    const val plainReason: String =
        "No media server is connected yet, so nothing can pick up a release for this. " +
            "Set up the Mac app, or ask whoever runs your household to."
}
