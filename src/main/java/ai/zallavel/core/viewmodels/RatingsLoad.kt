/*
 * Suspending extension that loads ratings by calling the view model's loadExternalRatings.
 */
package ai.zallavel.core.viewmodels

internal suspend fun DetailViewModel.loadRatings() {
    loadExternalRatings()
}
