/*
 * Holds one screenshot's name and JPEG bytes for feedback.
 */
package ai.zallavel.core.feedback

class FeedbackScreenshot(val filename: String, val jpegData: ByteArray)
