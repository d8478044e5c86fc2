/* Stands in for the host player's API: where an ad break stands in the content. */
package com.miteno.api.ads

enum class AdBreakType { PREROLL, MIDROLL, POSTROLL }
