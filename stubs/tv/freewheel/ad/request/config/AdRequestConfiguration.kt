/* Stands in for the FreeWheel SDK: an ad request and its parts, holding what they are given. */
package tv.freewheel.ad.request.config

import tv.freewheel.ad.interfaces.IConstants
import tv.freewheel.ad.request.config.utils.Size

class AdRequestConfiguration(val serverUrl: String, val profile: String, val size: Size) {
    val keyValues = mutableListOf<KeyValueConfiguration>()
    var siteSection: SiteSectionConfiguration? = null
    var videoAsset: VideoAssetConfiguration? = null

    fun addKeyValueConfiguration(keyValue: KeyValueConfiguration) {
        keyValues.add(keyValue)
    }

    fun setSiteSectionConfiguration(configuration: SiteSectionConfiguration) {
        siteSection = configuration
    }

    fun setVideoAssetConfiguration(configuration: VideoAssetConfiguration) {
        videoAsset = configuration
    }
}

class KeyValueConfiguration(val key: String, val value: String)

class SiteSectionConfiguration(val id: String, val idType: IConstants.IdType)

class VideoAssetConfiguration(
    val id: String,
    val idType: IConstants.IdType,
    /** Seconds. */
    val duration: Double,
    val durationType: IConstants.VideoAssetDurationType,
    val autoPlayType: IConstants.VideoAssetAutoPlayType,
)
