/*
 * Sends the user's follows and unfollows to the server by the sections' remote ids, each through
 * NetworkRequests.wrap, so an answer with success false arrives as an error and the request counts
 * as one the user waits on.
 */
package flipboard.io

import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import rx.Observable

/** Tells the server which sections the user follows. */
object SectionSync {
    /** Follows the sections on the server. */
    @JvmStatic
    fun followSections(sections: List<Section>, navFrom: String?): Observable<FlipboardBaseResponse> {
        val api = FlipboardManager.getInstance().flapClient.api
        return NetworkRequests.wrap(api.followSections(sections.map { it.remoteId }, navFrom))
    }

    /**
     * Unfollows the sections on the server; unlike following, no navFrom is sent.
     */
    @JvmStatic
    fun unfollowSections(sections: List<Section>): Observable<FlipboardBaseResponse> {
        val api = FlipboardManager.getInstance().flapClient.api
        return NetworkRequests.wrap(api.unfollowSections(sections.map { it.remoteId }))
    }
}
