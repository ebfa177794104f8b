/*
 * Contract for a suspending pass that is given the settings store.
 */
package ai.zallavel.core.pipeline

import ai.zallavel.core.settings.SettingsStore

interface PipelineSubtitleRetryQueue {
    suspend fun run(settings: SettingsStore)
}
