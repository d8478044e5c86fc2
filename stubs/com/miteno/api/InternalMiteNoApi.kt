/*
 * Stands in for the host player's API, which loads this library and which no registry serves:
 * marks the calls that only the player itself makes.
 */
package com.miteno.api

@RequiresOptIn(message = "Called only by the MiteNo player.")
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class InternalMiteNoApi
