/*
 * Holds string codes for diagnostics log lines. Each code is a two-letter group prefix, a dot and
 * a number that counts up from 1 within that group. The object has no state or methods. Every
 * member is a const val, so its value is compiled into each caller, and no two codes share a
 * value.
 */
package ai.zallavel.core.logging

/**
 * Operation codes for structured diagnostics logging.
 */
object OpCode {
    // ER — Episode Resolution
    const val erInput = "ER.1"
    /**
     * ER numbers run from ER.1 to ER.23 with no gaps, so a new ER code would take ER.24.
     * Renumbering an existing code would make older log lines carry a different code for the same
     * event.
     */
    const val erDirectFallback = "ER.2"
    const val erDirectInvalid = "ER.3"
    const val erSeasonOverflow = "ER.4"
    const val erGroupSuccess = "ER.5"
    const val erGroupUnreleased = "ER.6"
    const val erGroupAttempt = "ER.7"
    const val erGroupRemap = "ER.8"
    const val erCumulativeAttempt = "ER.9"
    const val erCumulativeRemap = "ER.10"
    const val erCumulativeFail = "ER.11"
    const val erAirDateRemap = "ER.12"
    const val erFallback = "ER.13"
    const val erAllFailed = "ER.14"
    const val erAbsoluteFail = "ER.15"
    const val erAbsoluteStale = "ER.16"
    const val erAbsoluteExtrap = "ER.17"
    /**
     * ER.18 to ER.23 follow ER.17 in number, so these group codes are not numbered next to ER.5 to
     * ER.8.
     */
    const val erGroupDetail = "ER.18"
    const val erGroupBounds = "ER.19"
    const val erGroupIndex = "ER.20"
    const val erGroupResolve = "ER.21"
    const val erGroupNoRemap = "ER.22"
    const val erGroupWalkFail = "ER.23"

    // AI — AI Confidence & Enrichment
    const val aiTieBreaker = "AI.1"
    /**
     * AI codes run from AI.1 to AI.17 with no gaps.
     */
    const val aiRawResponse = "AI.2"
    const val aiResponseStructure = "AI.3"
    const val aiCircuitBreaker = "AI.4"
    const val aiBatchSplit = "AI.5"
    const val aiSingleRetry = "AI.6"
    const val aiRetryFailed = "AI.7"
    const val aiEnrichFallback = "AI.8"
    const val aiEnrichResult = "AI.9"
    const val aiCorrectFallback = "AI.10"
    const val aiCorrectResult = "AI.11"
    const val aiAcronymFallback = "AI.12"
    const val aiJobBackoff = "AI.13"
    const val aiRateLimit = "AI.14"
    const val aiAuthReject = "AI.15"
    const val aiProxyUnavail = "AI.16"
    const val aiSubmitAttempt = "AI.17"

    // RE — Re-Identification
    const val reAIResponse = "RE.1"
    const val reHallucinationDet = "RE.2"

    // RC — Release Cleaner
    const val rcDurationTrash = "RC.1"

    // RP — Result Processor
    const val rpLangMismatch = "RP.1"

    // WL — Watchlist & Background Processing
    const val wlAutoRetry = "WL.1"
    /**
     * WL codes run from WL.1 to WL.8 with no gaps.
     */
    const val wlTransientDetect = "WL.2"
    const val wlIndexSummary = "WL.3"
    const val wlStaleRefresh = "WL.4"
    const val wlStuckRecon = "WL.5"
    const val wlProcessTimeout = "WL.6"
    const val wlRevertCycle = "WL.7"
    const val wlHardFallback = "WL.8"

    // SN — Seasonal Numbering
    const val snAnimeDetect = "SN.1"
    const val snEpMatchFallback = "SN.2"
    const val snSuppressWarn = "SN.3"

    // RD — Real-Debrid Pipeline
    const val rdSearchTimeout = "RD.1"
    const val rdTimeoutSuccess = "RD.2"
    const val rdTimeoutEscalate = "RD.3"

    // PL — Plex Pipeline
    const val plRetryRestore = "PL.1"
    const val plConnectionType = "PL.2"

    // ST — Subtitle & Text Analysis
    const val stSourceResult = "ST.1"
    const val stDialogueDetect = "ST.2"
    const val stMultiSample = "ST.3"

    // MS — Media Server
    const val msKeychainVerify = "MS.1"
    const val msExistCheck = "MS.2"

    // TM — TMDB Client
    const val tmRetryBackoff = "TM.1"
    /**
     * Like every smaller group, TM starts again at 1, so a number alone does not identify a code
     * without its prefix.
     */
    const val tmServerBan = "TM.2"
    const val tmDecodeAnalysis = "TM.3"

    // CK — Model Cache
    const val ckSchemaBootstrap = "CK.1"
    const val ckBootstrapResult = "CK.2"
    const val ckCircuitBreaker = "CK.3"
}
