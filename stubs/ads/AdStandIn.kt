// Stand-in for the ad service that the app shows when a channel is tapped. The ad network is not
// rebuilt here: this serves no ad, unless a test's own call to offer() sets one for the next tap.
package com.app.noodtayoapp.ads

/** An ad that opens [url] in the browser. */
class Ad(val url: String)

object AdStandIn {
    private var pending: Ad? = null

    /** Sets the ad served to the next channel tap (tests only). */
    fun offer(ad: Ad?) {
        pending = ad
    }

    /** The ad for this tap, served once; null when there is none. */
    fun adForClick(): Ad? = pending.also { pending = null }
}
