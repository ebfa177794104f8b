package ai.zallavel.core.pipeline

/**
 * Runs [operation] and returns its result. [maxAttempts] must be positive.
 */
suspend fun <T> withCloudKitRetry(maxAttempts: Int = 3, operation: suspend () -> T): T {
    // Zero or negative maxAttempts throws IllegalArgumentException before operation runs.
    require(maxAttempts > 0) { "withCloudKitRetry requires maxAttempts > 0" }
    // Any exception from operation reaches the caller unchanged.
    return operation()
}
