package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import org.json.JSONException
import org.json.JSONObject

class RadarrService : MediaServerServiceBase() {

    companion object {
        // Turns JSON decoding failures into the integration's own "unreadable data" error.
        private inline fun <T> decoded(block: () -> T): T {
            try {
                return block()
            } catch (e: JSONException) {
                // The original exception and its message are dropped. Callers see only this
                // generic error.
                throw IntegrationError.Unknown("The data couldn't be read because it isn't in the correct format.")
            } catch (e: IllegalArgumentException) {
                // IllegalArgumentException is mapped the same way as JSONException, so a bad value
                // found while decoding also reads as unreadable data.
                throw IntegrationError.Unknown("The data couldn't be read because it isn't in the correct format.")
            }
        }

        /**
         * When the throwable has no message, its toString is used instead.
         */
        private fun Throwable.describe(): String = message ?: toString()
    }

    // ------------------------------------------------------------------
    // Queue
    // ------------------------------------------------------------------

    /**
     * Read the whole Radarr download queue, page by page.
     *
     * The paging rules live in [ArrQueuePaging]. A read that stops before the server's advertised
     * total is reported as incomplete in the returned [ArrQueueSnapshot] rather than as a whole queue.
     */
    suspend fun fetchQueueSnapshot(connection: RadarrConnection): ArrQueueSnapshot<RadarrQueueItem> {
        val apiKey = getAPIKey(connection.id)
        val records = mutableListOf<RadarrQueueItem>()
        var page = 1
        var totalRecords = 0
        do {
            val url = url(
                connection.serverURL,
                "/api/v3/queue",
                listOf("page" to page.toString(), "pageSize" to "200", "includeMovie" to "true"),
            ) ?: throw IntegrationError.InvalidURL
            val response = send(request(url, apiKey))
            if (!response.isSuccess) throw IntegrationError.ConnectionFailed
            val body = decoded {
                RadarrQueueResponse.fromJson(JSONObject(response.body))
            }
            records.addAll(body.records)
            totalRecords = body.totalRecords
            // A null from nextPage ends the loop. The rows and total from the last page read are
            // kept as they are.
            page = ArrQueuePaging.nextPage(
                page = page,
                itemsSeen = records.size,
                lastPageSize = body.records.size,
                totalRecords = totalRecords,
            ) ?: break
        } while (true)
        // A total of zero counts as complete even with no rows read. When paging stops early, the
        // rows read fall short of the total and the snapshot is marked incomplete.
        val isComplete = records.size >= totalRecords
        // Logged once; removals of shared downloads are refused while the queue is incomplete.
        if (!isComplete) {
            AppLogger.warningOnce(
                key = "radarr-queue-truncated",
                message = "Radarr queue: read ${records.size} of $totalRecords rows. " +
                    "Removals that could untrack a shared download will be refused " +
                    "until the whole queue can be read.",
            )
        }
        return ArrQueueSnapshot(records, isComplete)
    }


    /**
     * Remove an item from the Radarr queue.
     *
     * @param blocklist Tell Radarr never to grab this release again.
     * @param sharedDownload See [SharedDownloadRemoval]. The default is [SharedDownloadRemoval.REFUSE].
     * @param skipRedownload Tell Radarr not to search for a replacement.
     * @return true if the removal was performed, false if a safety check refused it.
     */
    suspend fun deleteQueueItem(
        item: RadarrQueueItem,
        connection: RadarrConnection,
        blocklist: Boolean = true,
        sharedDownload: SharedDownloadRemoval =
            SharedDownloadRemoval.REFUSE,
        skipRedownload: Boolean = false,
    ): Boolean {
        // This is inspected before the import check. A fake executable is removed even while an
        // import is in flight.
        val fakeFile = FakeRelease.inspect(item.outputPath)
        val importInFlight = isImportInFlight(item)
        // An item being imported is left alone, unless it turned out to be an executable.
        if (importInFlight && fakeFile == null) {
            AppLogger.warningOnce(
                key = "radarr-refuse-importing-${item.id}",
                message = "Radarr queue: refusing to remove '${item.title ?: "#${item.id}"}', " +
                    "because Radarr is importing it " +
                    "(state: ${item.trackedDownloadState ?: "nil"}, " +
                    "status: ${item.status ?: "nil"}). " +
                    "Interrupting an import loses the file.",
            )
            return false
        }
        // The three modes are separate enum values, so at most one of these blocks runs. Each one
        // fetches a fresh snapshot, at the cost of one full paged queue read per removal.
        if (sharedDownload == SharedDownloadRemoval.REFUSE) {
            val snapshot = fetchQueueSnapshot(connection)
            if (snapshot.downloadIsShared(item = item)) {
                AppLogger.warningOnce(
                    key = "radarr-refuse-shared-${item.downloadId ?: item.id}",
                    message = "Radarr queue: refusing to remove '${item.title ?: "#${item.id}"}', " +
                        "because its download carries other films, and untracking it aborts theirs.",
                )
                return false
            }
        }
        // Here a shared download is removed only when the download holds nothing. A download that
        // is not shared passes this check without further conditions.
        if (sharedDownload == SharedDownloadRemoval.EVERY_SIBLING_HOLDS_NO_DATA) {
            val snapshot = fetchQueueSnapshot(connection)
            if (snapshot.downloadIsShared(item = item) &&
                !snapshot.downloadHoldsNothing(item = item)
            ) {
                AppLogger.warningOnce(
                    key = "radarr-refuse-shared-${item.downloadId ?: item.id}",
                    message = "Radarr queue: refusing to remove '${item.title ?: "#${item.id}"}', " +
                        "because its download carries other films and at least one holds data or is importing.",
                )
                return false
            }
        }
        // Unlike the two checks above, this one does not test whether the download is shared. The
        // removal depends only on the whole download being unimportable.
        if (sharedDownload == SharedDownloadRemoval.EVERY_SIBLING_UNIMPORTABLE) {
            // Untracking the download takes all its films with it, so every one must be unimportable.
            val snapshot = fetchQueueSnapshot(connection)
            if (!snapshot.downloadIsUnimportable(item = item)) {
                AppLogger.warningOnce(
                    key = "radarr-refuse-unimportable-shared-${item.downloadId ?: item.id}",
                    message = "Radarr queue: refusing to remove '${item.title ?: "#${item.id}"}', " +
                        "because its download carries other films and at least one is not reported unimportable.",
                )
                return false
            }
        }

        val apiKey = getAPIKey(connection.id)
        // Data is deleted from the download client only when the item holds none, or when it is a
        // fake executable. A real partial download is only untracked, and its data stays in the
        // client.
        val removeFromClient = item.holdsNoDownloadedData || fakeFile != null
        val query = mutableListOf(
            "removeFromClient" to removeFromClient.toString(),
            "blocklist" to blocklist.toString(),
        )
        // skipRedownload is sent only when it is true. When false the parameter is left out, so
        // the server's default applies.
        if (skipRedownload) {
            query.add("skipRedownload" to "true")
        }
        // Downloads without data and fake executables are removed from the download client too.
        if (removeFromClient) {
            if (fakeFile != null) {
                AppLogger.warning(
                    "Radarr queue: removing '${item.title ?: "#${item.id}"}' " +
                        "from the download client as well, because it is not a video " +
                        "but an executable ('$fakeFile')",
                )
            } else {
                AppLogger.info(
                    "Radarr queue: removing '${item.title ?: "#${item.id}"}' " +
                        "from the download client as well, because it never received any data",
                )
            }
        }
        // changeCategory is only sent when the download client reports a post-import category.
        if (item.canChangeCategory) {
            query.add("changeCategory" to "true")
        } else {
            AppLogger.infoOnce(
                key = "radarr-no-post-import-category",
                message = "Radarr queue: download client reports no post-import category, " +
                    "so untracked torrents stay in Radarr's category and may be rediscovered. " +
                    "Set one in Radarr → Download Clients to make removals stick.",
            )
        }

        val url = url(connection.serverURL, "/api/v3/queue/${item.id}", query = query)
            ?: throw IntegrationError.InvalidURL
        val response = send(request(url, apiKey, method = "DELETE"))
        // 404 means already gone - for the goal that is success.
        if (!response.isSuccess && response.status != 404) throw IntegrationError.ConnectionFailed
        return true
    }

}
