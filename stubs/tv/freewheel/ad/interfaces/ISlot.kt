/* Stands in for the FreeWheel SDK: an ad slot, played as one ad break. */
package tv.freewheel.ad.interfaces

interface ISlot {
    val adInstances: List<IAdInstance>?
    /** Seconds into the content. */
    val timePosition: Double
    val customId: String
    fun play()
    fun stop()
    fun pause()
    fun resume()
    fun skipCurrentAd()
}
