package ai.zallavel.core.rename

// Title-level processing states.
enum class ProcessingState { ready, completed }
