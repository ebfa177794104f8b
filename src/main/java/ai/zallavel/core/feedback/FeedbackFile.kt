/*
 * Holds one file's bytes with its field name, filename and content type.
 */
package ai.zallavel.core.feedback

class FeedbackFile(
    val fieldName: String,
    val filename: String,
    val contentType: String,
    val data: ByteArray,
)
