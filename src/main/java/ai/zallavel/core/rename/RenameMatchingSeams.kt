/*
 * Holds swappable providers for client identity, proxy base URL, audio-language detection
 * entitlement, its upgrade text, and the subtitle service.
 */
package ai.zallavel.core.rename

object RenameMatchingSeams {
    /**
     * Volatile, so a provider reassigned on one thread is seen by readers on other threads.
     */
    @Volatile
    var clientID: () -> String = { "" }

    @Volatile
    var proxyBaseURL: () -> String = { "https://api.proxy.example" }

    @Volatile
    var householdIncludesAudioLanguageDetection: () -> Boolean = { false }

    @Volatile
    var audioLanguageDetectionUpgradeMessage: () -> String = {
        "AI audio language detection comes with the Personal plan."
    }

    @Volatile
    var subtitleService: SubtitleServiceSeamMatching = NoSubtitleTimestamps
}
