/*
 * Read-only shape of a Radarr parse result, where title and year may be absent.
 */
package ai.zallavel.core.rename

interface RenameRadarrParseResult { val movieTitle: String?; val year: Int? }
