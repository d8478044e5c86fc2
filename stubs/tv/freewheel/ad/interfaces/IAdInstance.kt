/* Stands in for the FreeWheel SDK: one ad of a slot; times are in seconds. */
package tv.freewheel.ad.interfaces

interface IAdInstance {
    val duration: Double
    val adSkippableState: Boolean
    val skipOffset: Double
    val adId: Int
    val playheadTime: Double
    fun getEventCallbackURLs(eventName: String, eventType: String): List<String>
}
