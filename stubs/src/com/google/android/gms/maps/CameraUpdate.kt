// Stands in for the Maps SDK's com.google.android.gms.maps.CameraUpdate: a camera move to a target and zoom.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

class CameraUpdate internal constructor(internal val target: LatLng, internal val zoom: Float)
