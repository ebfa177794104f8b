package ai.zallavel.core.rename

/**
 * Thrown where audio must be decoded but this platform has no decoder for the codec, so callers
 * can treat the language as undetermined instead of as a failed check.
 */
class DecoderUnavailableException(message: String) : Exception(message)
