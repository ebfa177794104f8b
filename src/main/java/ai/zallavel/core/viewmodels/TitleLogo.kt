package ai.zallavel.core.viewmodels

/** Decoded title logo. Raw PNG bytes + intrinsic aspect. */
class TitleLogo(val pngBytes: ByteArray, val aspectRatio: Double)
