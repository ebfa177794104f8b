package ai.zallavel.core.viewmodels

/**
 * Result of a title logo lookup: a logo was found (`Found`), the show has
 * no logo (`Absent`), or the lookup failed (`Failed`).
 */
sealed class TitleLogoLookup {
    /**
     * Absent means the show has no logo, while Failed means the lookup itself failed, so retries
     * belong only to Failed.
     */
    class Found(val logo: TitleLogo) : TitleLogoLookup()
    object Absent : TitleLogoLookup()
    object Failed : TitleLogoLookup()
}
