package ai.zallavel.core.tmdb

import org.json.JSONObject

/**
 * Invoking this maps one JSONObject to a TMDBCertification through the companion's parse function.
 */
private class CertificationParser : (JSONObject) -> TMDBCertification by TMDBCertification.Companion::parse
