/*
 * Builds the fields and file attachments of one feedback submission from a draft plus app and
 * device details, and renders them as readable text. make gates every device detail, the
 * diagnostics JSON and the log on the draft's diagnostics flag. Fields keep the order they are
 * added, so reviewText lists kind and message first.
 */
package ai.zallavel.core.feedback

import java.util.Locale

class FeedbackPayload(
    val fields: List<FeedbackField>,
    val files: List<FeedbackFile>,
) {
    /**
     * Rebuilt on each read: one line per field, then one per attachment, joined with newlines.
     */
    val reviewText: String
        get() {
            val lines = fields.map { "${it.name}: ${it.value}" }.toMutableList()
            files.forEach { file ->
                val fileName = file.filename
                // Whole kilobytes, rounded: 3,000 bytes is 2.93 KB, shown as 3.
                val kb = String.format(Locale.US, "%.0f", file.data.size / 1024.0)
                lines.add("attachment: $fileName ($kb KB)")
            }
            return lines.joinToString("\n")
        }

    companion object {
        fun make(
            draft: FeedbackDraft,
            app: String,
            version: String,
            build: String,
            os: String,
            device: String,
            locale: String,
            installId: String,
            diagnosticsJson: String?,
            logAttachment: Pair<String, ByteArray>? = null,
        ): FeedbackPayload {
            var message = draft.message.trim()
            // Only bug reports get the frequency line, added after a blank line below the trimmed
            // message.
            if (draft.kind == FeedbackKind.BUG && draft.frequency != null) {
                message = "$message\n\nHow often? ${draft.frequency.displayName}"
            }
            val fields = mutableListOf(
                FeedbackField(FeedbackFieldName.KIND.raw, draft.kind.raw),
                FeedbackField(FeedbackFieldName.MESSAGE.raw, message),
            )
            // A missing or whitespace-only reply address adds no email field.
            draft.replyEmail?.trim()?.takeIf { it.isNotEmpty() }?.let {
                fields.add(FeedbackField(FeedbackFieldName.EMAIL.raw, it))
            }
            if (draft.includeDiagnostics) {
                fields.addAll(
                    listOf(
                        FeedbackField(FeedbackFieldName.APP.raw, app),
                        FeedbackField(FeedbackFieldName.VERSION.raw, version),
                        FeedbackField(FeedbackFieldName.BUILD.raw, build),
                        FeedbackField(FeedbackFieldName.OS.raw, os),
                        FeedbackField(FeedbackFieldName.DEVICE.raw, device),
                        FeedbackField(FeedbackFieldName.LOCALE.raw, locale),
                        FeedbackField(FeedbackFieldName.INSTALL_ID.raw, installId),
                    )
                )
                // Null or empty diagnostics JSON is skipped even when diagnostics are included.
                if (!diagnosticsJson.isNullOrEmpty()) {
                    fields.add(FeedbackField(FeedbackFieldName.DIAGNOSTICS.raw, diagnosticsJson))
                }
            }
            // Names come from list position, such as screenshot-0.jpg, not from the screenshot's
            // own filename.
            val files = draft.screenshots.mapIndexed { index, shot ->
                FeedbackFile("attachments", "screenshot-$index.jpg", "image/jpeg", shot.jpegData)
            }.toMutableList()
            // Without diagnostics, a supplied log is dropped.
            if (draft.includeDiagnostics && logAttachment != null) {
                files.add(FeedbackFile("log", logAttachment.first, "application/zip", logAttachment.second))
            }
            return FeedbackPayload(fields, files)
        }
    }
}
