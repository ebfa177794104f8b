package ai.zallavel.core.viewmodels

// Loads the title logo for the detail screen.
internal suspend fun DetailViewModel.loadLogo(tmdbId: Int, isMovieType: Boolean) {
    // The isMovieType flag is passed through unchanged.
    loadTitleLogo(tmdbId, isMovieType)
}
