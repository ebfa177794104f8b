/*
 * Keeps the saved Radarr and Sonarr connection defaults in line with what each server still
 * offers, then repairs the managed quality profile on each server. Each block reads its connection
 * from the watchlist settings and skips it unless it is connected. It reuses cached profile and
 * folder lists while they are younger than configSyncInterval seconds, and otherwise fetches and
 * caches them. A saved default that has vanished is replaced by the first available entry, and the
 * connection JSON is written back only when something changed. A failure in one block is logged
 * and does not stop the other block, while cancellation is rethrown.
 */
package ai.zallavel.core.pipeline.polling

import ai.zallavel.core.arr.ManagedProfileRepairs
import ai.zallavel.core.arr.repairManagedQualityProfile
import ai.zallavel.core.logging.AppLogger
import ai.zallavel.core.media.localizedDescriptionText
import ai.zallavel.core.media.plex.PostImportMonitoring
import java.time.Duration
import java.util.concurrent.CancellationException

/**
 * 1 h ConfigSync Arr-Profil / Root-Folder und (Sonarr-)Anime-Release-Profil.
 */
internal suspend fun StatusPollingService.syncIntegrationConfigs() {
    val ws = watchlistService.watchlistSettings
    ws.realRadarrConnection.let { rConn ->
        if (rConn != null && rConn.isConnected) {
            try {
                var updatedConn = rConn
                val cached = cachedRadarrProfiles?.takeIf {
                    // Milliseconds divided by 1000.0 give fractional seconds, so 3,599,500 ms
                    // becomes 3599.5 and is still fresh against an interval of 3600.
                    Duration.between(it.fetchDate, now()).toMillis() / 1000.0 < configSyncInterval
                }
                val profiles = cached?.profiles ?: radarrService.fetchQualityProfiles(rConn)
                val folders = cached?.folders ?: radarrService.fetchRootFolders(rConn)
                // The cache is rebuilt only when it was missing or stale, so fetchDate marks the
                // time of the fetch, not the time of the last use.
                if (cached == null) {
                    cachedRadarrProfiles =
                        StatusPollingService.CachedRadarrProfiles(profiles, folders, now())
                }

                var changed = false
                val selectedProfile = updatedConn.defaultQualityProfileId
                if (selectedProfile != null && profiles.none { it.id == selectedProfile }) {
                    // If the server has no profiles left, firstOrNull yields null and the saved
                    // default is cleared rather than kept.
                    updatedConn = updatedConn.copy(defaultQualityProfileId = profiles.firstOrNull()?.id)
                    changed = true
                    AppLogger.info("Radarr config sync: quality profile updated (previous was removed from server)")
                }
                val selectedRoot = updatedConn.defaultRootPath
                if (selectedRoot != null && folders.none { it.path == selectedRoot }) {
                    updatedConn = updatedConn.copy(defaultRootPath = folders.firstOrNull()?.path)
                    changed = true
                    AppLogger.info("Radarr config sync: root folder updated (previous was removed from server)")
                }
                // Both replacements collect into updatedConn, so at most one settings write
                // happens per pass.
                if (changed) {
                    settings.radarrConnectionJson = updatedConn.toJson().toString()
                }
                // The repair runs on every pass whenever a default profile is set, even if nothing
                // changed. Radarr passes no dub preference.
                updatedConn.defaultQualityProfileId?.let { qp ->
                    val radarrUpgrades =
                        PostImportMonitoring.upgradesRequested(updatedConn.upgradeExistingFiles)
                    radarrService.repairManagedQualityProfile(
                        serverURL = updatedConn.serverURL, connectionId = updatedConn.id,
                        profileId = qp, serviceName = "Radarr",
                        dubPreference = null, dubQualityEnabledByApp = false,
                        upgradesRequested = radarrUpgrades
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not swallowed by the Throwable catch
                // below.
                throw e
            } catch (e: Throwable) {
                AppLogger.warning("Radarr config sync failed: " + e.localizedDescriptionText())
            }
        }
    }

    val sConn = ws.realSonarrConnection
    if (sConn != null && sConn.isConnected) {
        try {
            var updatedConn = sConn
            val cached = cachedSonarrProfiles?.takeIf {
                Duration.between(it.fetchDate, now()).toMillis() / 1000.0 < configSyncInterval
            }
            val profiles = cached?.profiles ?: sonarrService.fetchQualityProfiles(sConn)
            val folders = cached?.folders ?: sonarrService.fetchRootFolders(sConn)
            // The language list may be null. A cached null is reused as it is, not fetched again.
            val langProfiles = if (cached != null) cached.languages else sonarrService.fetchLanguageProfiles(sConn)
            if (cached == null) {
                cachedSonarrProfiles =
                    StatusPollingService.CachedSonarrProfiles(profiles, folders, langProfiles, now())
            }

            var changed = false
            val selectedProfile = updatedConn.defaultQualityProfileId
            if (selectedProfile != null && profiles.none { it.id == selectedProfile }) {
                updatedConn = updatedConn.copy(defaultQualityProfileId = profiles.firstOrNull()?.id)
                changed = true
                AppLogger.info("Sonarr config sync: quality profile updated (previous was removed from server)")
            }
            val selectedRoot = updatedConn.defaultRootPath
            if (selectedRoot != null && folders.none { it.path == selectedRoot }) {
                updatedConn = updatedConn.copy(defaultRootPath = folders.firstOrNull()?.path)
                changed = true
                AppLogger.info("Sonarr config sync: root folder updated (previous was removed from server)")
            }
            val selectedLangProfile = updatedConn.defaultLanguageProfileId
            // orEmpty treats a null language list as empty, so a saved language profile is then
            // reset to null.
            if (selectedLangProfile != null && langProfiles.orEmpty().none { it.id == selectedLangProfile }) {
                updatedConn = updatedConn.copy(defaultLanguageProfileId = langProfiles?.firstOrNull()?.id)
                changed = true
                AppLogger.info("Sonarr config sync: language profile updated (previous was removed from server)")
            }
            if (changed) {
                settings.sonarrConnectionJson = updatedConn.toJson().toString()
            }
            updatedConn.defaultQualityProfileId?.let { qp ->
                val sonarrUpgrades =
                    PostImportMonitoring.upgradesRequested(updatedConn.upgradeExistingFiles)
                val dubAction = sonarrService.repairManagedQualityProfile(
                    serverURL = updatedConn.serverURL,
                    connectionId = updatedConn.id,
                    profileId = qp,
                    serviceName = "Sonarr",
                    dubPreference = updatedConn.effectiveAnimePreference,
                    dubQualityEnabledByApp = updatedConn.dubQualityEnabledByApp == true,
                    upgradesRequested = sonarrUpgrades
                )
                // The settings are read again after the suspending repair. The dub flag is written
                // only onto the current Sonarr connection with the same id, so a connection
                // replaced in the meantime is not overwritten. Copying from latest keeps the other
                // fields as they are saved now.
                val latest = watchlistService.watchlistSettings.realSonarrConnection
                if (dubAction != ManagedProfileRepairs.DubQualityAction.NONE && latest != null && latest.id == updatedConn.id) {
                    // NONE leaves the flag untouched, ALLOW stores true, and any other action
                    // stores false.
                    val dubEnabled = dubAction == ManagedProfileRepairs.DubQualityAction.ALLOW
                    settings.sonarrConnectionJson =
                        latest.copy(dubQualityEnabledByApp = dubEnabled).toJson().toString()
                }
            }
            // This call runs on every pass, even without a quality profile. It receives
            // updatedConn, which carries any defaults replaced above, even if the dub write used a
            // newer copy.
            sonarrService.syncAnimeReleaseProfileIfStale(
                updatedConn,
                updatedConn.effectiveAnimePreference,
                settings.preferredAudioLanguage
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            AppLogger.warning("Sonarr config sync failed: " + e.localizedDescriptionText())
        }
    }
}

internal fun StatusPollingService.markAnimePreferenceEnforced(preference: String?) {
    // A null preference is stored as an empty string, so the field itself never holds null.
    lastEnforcedAnimePreference = preference ?: ""
}
