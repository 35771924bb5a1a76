// Stands in for the Maps SDK's com.google.android.gms.maps.model.CameraPosition: where the map camera points and
// its zoom.
package com.google.android.gms.maps.model

data class CameraPosition(val target: LatLng, val zoom: Float)
