package ai.zallavel.core.viewmodels

/**
 * Platform PNG -> [TitleLogo] decoder. Returns null if the bytes don't decode.
 */
interface TitleLogoDecoder {
    /**
     * Returns null for undecodable bytes instead of throwing.
     */
    fun make(bytes: ByteArray): TitleLogo?
}
