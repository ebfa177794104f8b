/*
 * Distinguishes the two services, RADARR and SONARR, as plain enum constants.
 */
package ai.zallavel.core.pipeline.polling

enum class BlockedFormatService { RADARR, SONARR }
