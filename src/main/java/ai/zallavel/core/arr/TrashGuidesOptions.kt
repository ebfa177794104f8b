/*
 * Groups the root folders and profiles offered as setup choices.
 */
package ai.zallavel.core.arr

data class TrashGuidesOptions(
    val rootFolders: List<RootFolder>,
    val qualityProfiles: List<QualityProfile>,
    val languageProfiles: List<LanguageProfile>?,
) {
    /**
     * Language profiles are not checked, so a null or empty list still passes.
     */
    val hasOptions: Boolean
        get() = rootFolders.isNotEmpty() && qualityProfiles.isNotEmpty()
}
