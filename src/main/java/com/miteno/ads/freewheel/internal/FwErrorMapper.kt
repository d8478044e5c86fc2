/*
 * Converts FreeWheel error strings into OGAdError values that carry a numeric code, the caller's
 * phase and a readable message. The code comes from ordered, case-insensitive substring checks.
 * The message is then built from the raw code and optional detail, and nothing is stored between
 * calls.
 */
package com.miteno.ads.freewheel.internal

import com.miteno.api.ads.OGAdError

internal object FwErrorMapper {

    /**
     * Map a FreeWheel error signature onto an [OGAdError] code +
     * [OGAdError.Phase]. The mapping uses substring matching on the
     * FreeWheel error-code string because the SDK exposes errors as
     * opaque strings.
     *
     * Mapping table (first match wins):
     *  - `null`                                              -> 900
     *  - `*TIMEOUT*`                                         -> 301
     *  - `*NO_AD*` / `*NULL_ASSET*`                          -> 303
     *  - `*PARSE_RENDERER*`                                  -> 405
     *  - `*PARSE*`                                           -> 100
     *  - `*MISSING_PARAMETER*` / `*INVALID_VALUE*`           -> 101
     *  - `*IO*`                                              -> 402 during play, else 301
     *  - `*RENDERER*` / `*3P_COMPONENT*`                     -> 405
     *  - everything else                                     -> 900
     *
     * `phase` is passed through unchanged to the resulting error.
     */
    fun map(
        fwErrorCode: String?,
        fwErrorInfo: String?,
        phase: OGAdError.Phase,
    ): OGAdError {
        // Order matters because the checks overlap: "PARSE_RENDERER" also contains PARSE and
        // RENDERER, so it must come before both to yield 405 rather than 100.
        val code = when {
            fwErrorCode == null -> 900
            fwErrorCode.contains("TIMEOUT", ignoreCase = true) -> 301
            fwErrorCode.contains("NO_AD", ignoreCase = true) ||
                fwErrorCode.contains("NULL_ASSET", ignoreCase = true) -> 303
            fwErrorCode.contains("PARSE_RENDERER", ignoreCase = true) -> 405
            fwErrorCode.contains("PARSE", ignoreCase = true) -> 100
            fwErrorCode.contains("MISSING_PARAMETER", ignoreCase = true) ||
                fwErrorCode.contains("INVALID_VALUE", ignoreCase = true) -> 101
            // Phase-aware: an IO error during play is a 402; otherwise
            // it is treated as a 301.
            fwErrorCode.contains("IO", ignoreCase = true) -> if (phase == OGAdError.Phase.PLAY) {
                402
            } else {
                301
            }
            fwErrorCode.contains("RENDERER", ignoreCase = true) ||
                fwErrorCode.contains("3P_COMPONENT", ignoreCase = true) -> 405
            else -> 900
        }

        // Code "TIMEOUT" with info "slow" gives "FreeWheel TIMEOUT: slow"; a null code with blank
        // info gives "FreeWheel unknown error".
        val message = buildString {
            append("FreeWheel ")
            append(fwErrorCode ?: "unknown error")
            if (!fwErrorInfo.isNullOrBlank()) {
                append(": ")
                append(fwErrorInfo)
            }
        }
        return OGAdError(code = code, phase = phase, message = message)
    }
}
