// Stands in for the Maps SDK's com.google.android.gms.maps.OnMapReadyCallback: receives the map once it is ready.
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
