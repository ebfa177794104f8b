/*
 * Reads root folders, quality profiles and, for Sonarr, language profiles from a Radarr or Sonarr
 * server's /api/v3 endpoints. It suggests default selections from them and turns a chosen
 * selection into an updated copy of the connection. The fetch methods publish their result to
 * availableOptions, and the apply methods validate the chosen root folder against a fresh server
 * list before copying. Both kinds of method raise their busy flag and a progress message on entry
 * and reset them in a finally block, so the flags clear on failure too. The expected order is
 * fetch options, then take a recommended or user-picked configuration, then apply it. Every HTTP
 * call, including root folder creation, goes through send on one shared client.
 */
package ai.zallavel.core.arr

import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.net.awaitStatusAndText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Streamlined configurator for Radarr/Sonarr.
 */
class TrashGuidesService(
    client: OkHttpClient? = null,
) {
    /**
     * An injected client is used unchanged; only when none is given is a client built with
     * 30-second connect, read and write timeouts.
     */
    private val session: OkHttpClient = client ?: OkHttpClient.Builder()
        .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .writeTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    private val _isApplying = MutableStateFlow(false)
    val isApplying: StateFlow<Boolean> = _isApplying.asStateFlow()

    private val _isFetching = MutableStateFlow(false)
    val isFetching: StateFlow<Boolean> = _isFetching.asStateFlow()

    /**
     * Holds a human-readable status while a fetch or apply runs; both kinds of method write it and
     * set it back to null when they finish.
     */
    private val _progress = MutableStateFlow<String?>(null)
    val progress: StateFlow<String?> = _progress.asStateFlow()

    /**
     * Updated only after a fetch fully succeeds, so a failed fetch leaves the previous options in
     * place.
     */
    private val _availableOptions = MutableStateFlow<TrashGuidesOptions?>(null)
    val availableOptions: StateFlow<TrashGuidesOptions?> = _availableOptions.asStateFlow()

    // MARK: - Fetch Available Options

    suspend fun fetchRadarrOptions(
        connection: RadarrConnection,
        apiKey: String,
    ): TrashGuidesOptions {
        _isFetching.value = true
        _progress.value = "Loading configuration options..."
        return try {
            // coroutineScope makes both async requests children of this call; if either fails, the
            // other is cancelled, the exception propagates and availableOptions is not touched.
            coroutineScope {
                val rootFolders = async { fetchRootFolders(connection.serverURL, apiKey) }
                val qualityProfiles = async { fetchQualityProfiles(connection.serverURL, apiKey) }
                TrashGuidesOptions(
                    rootFolders = rootFolders.await(),
                    qualityProfiles = qualityProfiles.await(),
                    languageProfiles = null,
                ).also { _availableOptions.value = it }
            }
        } finally {
            _isFetching.value = false
            _progress.value = null
        }
    }

    suspend fun fetchSonarrOptions(
        connection: SonarrConnection,
        apiKey: String,
    ): TrashGuidesOptions {
        _isFetching.value = true
        _progress.value = "Loading configuration options..."
        return try {
            coroutineScope {
                val rootFolders = async { fetchRootFolders(connection.serverURL, apiKey) }
                val qualityProfiles = async { fetchQualityProfiles(connection.serverURL, apiKey) }
                // Runs in this coroutine while the two async fetches proceed; any ordinary failure
                // becomes null, which the log message treats as a server without language
                // profiles.
                val languageProfiles = try {
                    fetchSonarrLanguageProfiles(connection, apiKey)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    AppLogger.debug("Language profiles not available (Sonarr v4+)")
                    null
                }
                TrashGuidesOptions(
                    rootFolders = rootFolders.await(),
                    qualityProfiles = qualityProfiles.await(),
                    languageProfiles = languageProfiles,
                ).also { _availableOptions.value = it }
            }
        } finally {
            _isFetching.value = false
            _progress.value = null
        }
    }

    // MARK: - Apply Configuration

    suspend fun applyRadarrConfiguration(
        connection: RadarrConnection,
        apiKey: String,
        configuration: RadarrTrashConfiguration,
    ): RadarrConnection {
        _isApplying.value = true
        _progress.value = "Applying Radarr configuration..."
        try {
            // Both ids are required; if either is null the call throws before any network request
            // is made.
            val rootFolderId = configuration.selectedRootFolderId
                ?: throw IntegrationError.Unknown("Please select both a root folder and quality profile")
            val profileId = configuration.selectedQualityProfileId
                ?: throw IntegrationError.Unknown("Please select both a root folder and quality profile")

            _progress.value = "Validating configuration..."
            // Root folders are fetched again so the stored path comes from the server's current
            // list and not from an older options snapshot; the profile id is not checked against
            // the server.
            val rootFolders = fetchRootFolders(connection.serverURL, apiKey)
            val selectedFolder = rootFolders.find { it.id == rootFolderId }
                ?: throw IntegrationError.Unknown("Selected root folder not found")

            // Nothing is written to the server; the caller must persist the returned copy, and a
            // null syncMode in the configuration keeps the connection's existing value.
            val updated = connection.copy(
                defaultQualityProfileId = profileId,
                defaultRootPath = selectedFolder.path,
                defaultMinimumAvailability = configuration.minimumAvailability.raw,
                syncMode = configuration.syncMode ?: connection.syncMode,
                qualityTier = configuration.qualityTier,
                searchOnAdd = configuration.searchOnAdd,
            )

            AppLogger.info("Applied TRaSH Guides configuration to Radarr: Profile ID=$profileId, Root=${selectedFolder.path}")
            return updated
        } finally {
            _isApplying.value = false
            _progress.value = null
        }
    }

    suspend fun applySonarrConfiguration(
        connection: SonarrConnection,
        apiKey: String,
        configuration: SonarrTrashConfiguration,
    ): SonarrConnection {
        _isApplying.value = true
        _progress.value = "Applying Sonarr configuration..."
        try {
            val rootFolderId = configuration.selectedRootFolderId
                ?: throw IntegrationError.Unknown("Please select both a root folder and quality profile")
            val profileId = configuration.selectedQualityProfileId
                ?: throw IntegrationError.Unknown("Please select both a root folder and quality profile")

            _progress.value = "Validating configuration..."
            val rootFolders = fetchRootFolders(connection.serverURL, apiKey)
            val selectedFolder = rootFolders.find { it.id == rootFolderId }
                ?: throw IntegrationError.Unknown("Selected root folder not found")

            // Same validation and copy as the Radarr path; the language profile id is copied even
            // when null, which clears any previous default.
            val updated = connection.copy(
                defaultQualityProfileId = profileId,
                defaultLanguageProfileId = configuration.selectedLanguageProfileId,
                defaultRootPath = selectedFolder.path,
                syncMode = configuration.syncMode ?: connection.syncMode,
                qualityTier = configuration.qualityTier,
                animePreference = configuration.animePreference.raw,
                monitorType = configuration.monitorType.raw,
                searchOnAdd = configuration.searchOnAdd,
            )

            AppLogger.info(
                "Applied TRaSH Guides configuration to Sonarr: Profile ID=$profileId, " +
                    "Root=${selectedFolder.path}, Anime=${configuration.animePreference.raw}, " +
                    "Monitor=${configuration.monitorType.raw}",
            )
            return updated
        } finally {
            _isApplying.value = false
            _progress.value = null
        }
    }

    // MARK: - Quick Setup (Auto-Configure)

    fun getRecommendedRadarrConfiguration(
        options: TrashGuidesOptions,
        qualityKeywords: List<String> = emptyList(),
    ): RadarrTrashConfiguration {
        // Keyword matching wins when it finds a profile; otherwise the fixed priority list in
        // selectBestQualityProfile decides.
        val profileId = recommendedProfileId(options.qualityProfiles, qualityKeywords)
        // Takes the server's first root folder; if the server has none the id stays null and a
        // later apply call throws.
        val rootFolder = options.rootFolders.firstOrNull()

        return RadarrTrashConfiguration(
            selectedRootFolderId = rootFolder?.id,
            selectedQualityProfileId = profileId,
            minimumAvailability = RadarrTrashConfiguration.MinimumAvailability.RELEASED,
            true,
            true,
        )
    }

    fun getRecommendedSonarrConfiguration(
        options: TrashGuidesOptions,
        qualityKeywords: List<String> = emptyList(),
    ): SonarrTrashConfiguration {
        val profileId = recommendedProfileId(options.qualityProfiles, qualityKeywords)
        val rootFolder = options.rootFolders.firstOrNull()
        // Null both when languageProfiles is null and when the list is empty.
        val langProfile = options.languageProfiles?.firstOrNull()

        return SonarrTrashConfiguration(
            selectedRootFolderId = rootFolder?.id,
            selectedQualityProfileId = profileId,
            selectedLanguageProfileId = langProfile?.id,
            seriesType = SonarrTrashConfiguration.SeriesType.STANDARD,
            animePreference = SonarrTrashConfiguration.AnimePreference.SUBBED,
            true,
            true,
            monitorType = SonarrTrashConfiguration.MonitorType.ALL,
        )
    }

    /**
     * For example, keywords ["remux"] with profiles "HD-1080p" and "Any" match nothing, so the
     * priority fallback returns "HD-1080p".
     */
    private fun recommendedProfileId(profiles: List<QualityProfile>, qualityKeywords: List<String>): Int? {
        if (qualityKeywords.isNotEmpty()) {
            selectQualityProfile(profiles, qualityKeywords)?.let { return it.id }
        }
        return selectBestQualityProfile(profiles)?.id
    }

    private fun selectQualityProfile(
        profiles: List<QualityProfile>,
        keywords: List<String>,
    ): QualityProfile? {
        // Matching is a case-insensitive substring test. Keywords are tried in the order given,
        // and for each one the first profile in list order wins. With keywords ["4k", "1080"] and
        // profiles ["HD-1080p", "Ultra-HD 4K"], "4k" is tried first and returns "Ultra-HD 4K".
        val ranked = profiles.map { it to it.name.lowercase() }
        for (kw in keywords) {
            val match = ranked.firstOrNull { (_, lower) -> lower.contains(kw.lowercase()) }
            if (match != null) return match.first
        }
        return null
    }

    // MARK: - Root Folder Management

    suspend fun createRadarrRootFolder(
        connection: RadarrConnection,
        apiKey: String,
        path: String,
    ) {
        createRootFolder(connection.serverURL, apiKey, path)
        AppLogger.info("Created Radarr root folder: $path")
    }

    suspend fun createSonarrRootFolder(
        connection: SonarrConnection,
        apiKey: String,
        path: String,
    ) {
        createRootFolder(connection.serverURL, apiKey, path)
        AppLogger.info("Created Sonarr root folder: $path")
    }

    private suspend fun createRootFolder(serverURL: String, apiKey: String, path: String) {
        // The path is appended as plain text, so a serverURL ending in "/" yields a double slash;
        // an unparseable result throws InvalidURL.
        val url = (serverURL + "/api/v3/rootfolder").toHttpUrlOrNull()
            ?: throw IntegrationError.InvalidURL
        // Sends a JSON object holding only the path.
        val body = JSONObject().put("path", path).toString()
            .toRequestBody(MediaServerServiceBase.JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(url)
            .header("X-Api-Key", apiKey)
            .header("Content-Type", "application/json")
            .post(body)
            .build()
        // The response body is ignored; any status outside 200 to 299 throws ConnectionFailed.
        val (status, _) = send(request)
        if (status !in 200..299) throw IntegrationError.ConnectionFailed
    }

    // MARK: - Private Fetch Methods

    private suspend fun getArray(serverURL: String, apiKey: String, path: String): JSONArray {
        // Shared GET helper for the three list endpoints; it authenticates with the X-Api-Key
        // header and turns a non-2xx status into ConnectionFailed.
        val url = (serverURL + path).toHttpUrlOrNull() ?: throw IntegrationError.InvalidURL
        val request = Request.Builder().url(url)
            .header("X-Api-Key", apiKey).get().build()
        val (status, body) = send(request)
        if (status !in 200..299) throw IntegrationError.ConnectionFailed
        // The JSONArray constructor throws if the body is not a JSON array, and that error reaches
        // the caller.
        return JSONArray(body)
    }

    private suspend fun fetchRootFolders(serverURL: String, apiKey: String): List<RootFolder> {
        val array = getArray(serverURL, apiKey, "/api/v3/rootfolder")
        // Keeps the server's order, which getRecommended configurations rely on when they take the
        // first folder.
        return List(array.length()) { RootFolder.fromJson(array.getJSONObject(it)) }
    }

    private suspend fun fetchQualityProfiles(serverURL: String, apiKey: String): List<QualityProfile> {
        val array = getArray(serverURL, apiKey, "/api/v3/qualityprofile")
        return List(array.length()) { QualityProfile.fromJson(array.getJSONObject(it)) }
    }

    private suspend fun fetchSonarrLanguageProfiles(
        connection: SonarrConnection,
        apiKey: String,
    ): List<LanguageProfile> {
        val array = getArray(connection.serverURL, apiKey, "/api/v3/languageprofile")
        return List(array.length()) { LanguageProfile.fromJson(array.getJSONObject(it)) }
    }

    // MARK: - Helper Methods

    private fun selectBestQualityProfile(profiles: List<QualityProfile>): QualityProfile? {
        val ranked = profiles.map { it to it.name.lowercase() }
        // The priorities are checked in order, each against the whole list. So for profiles
        // ["Any", "HD-1080p"] the "hd-1080p" entry matches before "any" is tried, and "HD-1080p"
        // is returned even though it comes later in the list.
        for (priority in listOf("hd-1080p", "hd - 1080p", "1080p", "any", "ultra-hd", "hd-720p/1080p", "hd - 720p/1080p")) {
            val match = ranked.firstOrNull { (_, lower) -> lower.contains(priority) }
            if (match != null) return match.first
        }
        // When no priority matches, the first profile is returned, or null for an empty list.
        return profiles.firstOrNull()
    }

    /**
     * Every request goes through the shared session and hands back the status code with the
     * response text.
     */
    private suspend fun send(request: Request): Pair<Int, String> =
        session.newCall(request).awaitStatusAndText()
}
