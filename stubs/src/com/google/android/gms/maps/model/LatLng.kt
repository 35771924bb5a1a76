// Stands in for the Maps SDK's com.google.android.gms.maps.model.LatLng: a latitude and longitude in degrees.
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)
