/* Stands in for the host player's API: the player's content controls, handed to the provider. */
package com.miteno.api.ads

interface SlotAdsHost {
    fun pauseContent()
    fun resumeContent()
}
