/* Stands in for the host player's API: the config a SlotAdsProvider is started with. */
package com.miteno.api.ads

interface AdBreakConfig
