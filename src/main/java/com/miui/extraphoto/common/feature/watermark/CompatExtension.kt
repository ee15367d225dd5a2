/*
 * Adds a blocking reverse-geocoding call to Geocoder that returns the address list directly on
 * every API level, choosing by SDK version between the listener-based call and the older
 * synchronous one.
 */
package com.miui.extraphoto.common.feature.watermark

import android.location.Address
import android.location.Geocoder
import android.os.Build
import java.util.ArrayList
import java.util.concurrent.CountDownLatch

/**
 * Wrapper around [Geocoder.getFromLocation] for SDK compat & synchronize:
 * on API 33+ the listener-based call is awaited, an error yields an empty list.
 */
fun Geocoder.getFromLocationSyncCompat(latitude: Double, longitude: Double, maxResults: Int): List<Address>? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val countDownLatch = CountDownLatch(1)
        var addresses: List<Address> = ArrayList()
        getFromLocation(latitude, longitude, maxResults, object : Geocoder.GeocodeListener {
            override fun onGeocode(addresses: MutableList<Address>) {
                // The parameter shadows the outer addresses, so this passes the received list on
                // to addressesHolder, where the name again means the outer variable that gets
                // returned.
                addresses.let { result -> addressesHolder(result) }
            }

            private fun addressesHolder(result: List<Address>) {
                addresses = result
                countDownLatch.countDown()
            }

            override fun onError(errorMessage: String?) {
                countDownLatch.countDown()
            }
        })
        // Blocks the calling thread, with no time limit, until either callback counts the latch
        // down.
        countDownLatch.await()
        addresses
    } else {
        @Suppress("DEPRECATION")
        getFromLocation(latitude, longitude, maxResults)
    }
}
