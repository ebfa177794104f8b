/*
 * Invoking this maps one TV review JSONObject to a Review via the companion's parse.
 */
package ai.zallavel.core.tmdb

import org.json.JSONObject

private class TvReviewParser : (JSONObject) -> Review by Review.Companion::parse
