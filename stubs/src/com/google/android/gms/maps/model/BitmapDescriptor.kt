// Stands in for the Maps SDK's com.google.android.gms.maps.model.BitmapDescriptor: a marker's icon, here the hue
// of the default marker.
package com.google.android.gms.maps.model

class BitmapDescriptor internal constructor(val hue: Float)
