/*
 * Holds the movie and show lists of an items response; either list may be null.
 */
package ai.zallavel.core.media.mdblist

data class MDBListItemsResponse(
    val movies: List<MDBListItem>?,
    val shows: List<MDBListItem>?,
)
