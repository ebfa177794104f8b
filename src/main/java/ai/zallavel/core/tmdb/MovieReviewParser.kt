/*
 * Invoking this maps one movie review JSONObject to a Review via the companion's parse.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

private class MovieReviewParser : (JSONObject) -> Review by Review.Companion::parse
