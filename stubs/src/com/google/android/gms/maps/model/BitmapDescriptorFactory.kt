// Stands in for the Maps SDK's com.google.android.gms.maps.model.BitmapDescriptorFactory: default marker icons by
// hue.
package com.google.android.gms.maps.model

object BitmapDescriptorFactory {
    const val HUE_ROSE = 330.0f

    @JvmStatic
    fun defaultMarker(hue: Float) = BitmapDescriptor(hue)
}
