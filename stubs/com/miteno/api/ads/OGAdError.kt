/* Stands in for the host player's API: an ad error with its code and the phase it came in. */
package com.miteno.api.ads

data class OGAdError(val code: Int, val phase: Phase, val message: String) {
    enum class Phase { LOAD, PLAY }
}
