package ai.zallavel.core.arr

/**
 * Import-stage classification for a queue row, keyed on the raw `trackedDownloadState`.
 * "importing" is in flight; "importpending" is in flight unless the row reports unimportable
 * content. Unknown or absent states fall back to the row's `status` being "completed".
 */
val ArrQueueItem.isImportInFlight: Boolean
    get() = when (trackedDownloadState?.lowercase()) {
        "importing" -> true
        "importpending" -> !reportsUnimportableContent
        "imported", "downloading", "ignored", "failed", "failedpending",
        "importblocked" -> false
        else -> status?.lowercase() == "completed"
    }

/**
 * True when any status message on the row starts with the arr's "No files found are eligible for
 * import" text.
 */
val ArrQueueItem.reportsNothingToImport: Boolean
    get() = statusMessages.orEmpty().any { message ->
        message.messages.orEmpty().any { it.startsWith("No files found are eligible for import") }
    }

/**
 * True when the error message or any status message names content that cannot be imported.
 */
val ArrQueueItem.reportsUnimportableContent: Boolean
    get() = (listOfNotNull(errorMessage) +
        statusMessages.orEmpty().flatMap { it.messages.orEmpty() }).any {
        // Specific phrases only, so unrelated messages do not match.
        it.startsWith("No files found are eligible for import") ||
            it.startsWith("Invalid video file, unsupported extension")
    }

/**
 * A row that is still fetching and has not downloaded any data: either a 0-size row whose title or
 * download id marks it as a torrent still resolving metadata, or a row whose remaining size is at
 * least its full size.
 */
val ArrQueueItem.holdsNoDownloadedData: Boolean
    get() {
        return isStillFetching && !downloadIsOver &&
            when {
                // Metadata phase: size is 0 and the title or download id is the torrent info hash.
                (size ?: 0.0) == 0.0 && (hasPlaceholderTitle || downloadIdIsTorrentInfoHash) -> true
                // Nothing downloaded yet: sizeleft still covers the whole size.
                else -> {
                    // A missing or non-positive size gives no ratio to test, so the row counts as
                    // holding data.
                    val knownSize = size ?: return false
                    if (knownSize <= 0) return false
                    val left = sizeleft ?: return false
                    left >= knownSize
                }
            }
    }

/**
 * A still-fetching row with no downloaded data, or with less than 1% of its size downloaded.
 */
val ArrQueueItem.hasNoMeaningfulProgress: Boolean
    get() {
        return isStillFetching && !downloadIsOver && when {
            holdsNoDownloadedData -> true
            else -> {
                // Example: size 1000 and sizeleft 995 give 0.005, which is below 0.01. Size 1000 and
                // sizeleft 980 give 0.02, which is not below it.
                val knownSize = size ?: return false
                if (knownSize <= 0.0) return false
                val left = sizeleft ?: return false
                (knownSize - left) / knownSize < 0.01
            }
        }
    }

/** Still bringing bytes into the client (or unknown): not yet in the importer's hands. */
private val ArrQueueItem.isStillFetching: Boolean
    get() = trackedDownloadState?.lowercase()?.let { it == "downloading" } ?: (status?.lowercase() != "completed")

/**
 * The download side of this row is settled: the tracked state is an import stage, or the row
 * reports missing files.
 */
val ArrQueueItem.downloadIsOver: Boolean
    get() = when (trackedDownloadState?.lowercase()) {
        "imported", "importing", "importpending" -> true
        else -> reportsMissingFiles
    }

/**
 * The error message or a status message states that the item's files are missing.
 */
val ArrQueueItem.reportsMissingFiles: Boolean
    get() = (listOfNotNull(errorMessage) +
        statusMessages.orEmpty().flatMap { it.messages.orEmpty() })
        .any { it.contains("missing files", ignoreCase = true) }

/**
 * `downloadId` is a bare 40-hex torrent info hash. Other id shapes and blank ids fail this
 * naturally.
 */
val ArrQueueItem.downloadIdIsTorrentInfoHash: Boolean
    get() = downloadId?.let { id ->
        id.length == 40 && id.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
    } ?: false

/**
 * The title IS the download id: the queue's placeholder for a torrent still resolving metadata.
 */
val ArrQueueItem.hasPlaceholderTitle: Boolean
    get() = title?.trim()?.let { t ->
        t.isNotEmpty() && downloadId?.let { it.isNotEmpty() && t.equals(it, ignoreCase = true) } == true
    } ?: false

/**
 * True when the row's download client reports a post-import category.
 */
val ArrQueueItem.canChangeCategory: Boolean
    get() = downloadClientHasPostImportCategory == true

/**
 * Known import and failure states are never treated as downloading. Unrecognised states fall back
 * to sizeleft, and a missing sizeleft counts as 1.0, so the row is still downloading.
 */
val ArrQueueItem.isStillDownloading: Boolean
    get() {
        val tracked = trackedDownloadState
        if (tracked != null) {
            return when (tracked.lowercase()) {
                "failed", "imported", "importing", "failedpending", "importpending",
                "importblocked", "ignored" -> false
                "downloading" -> true
                else -> (sizeleft ?: 1.0) > 0.0
            }
        }
        // With no tracked state, only a reported sizeleft of 0 or less ends the download.
        return (sizeleft ?: 1.0) > 0.0
    }
