package ai.zallavel.core.viewmodels

// Deadline side of the logo load: holds the title while the logo is awaited.
internal suspend fun DetailViewModel.holdLogoDeadline() {
    // Has no arguments; it works only on the view model's own state.
    holdTitleForLogo()
}
