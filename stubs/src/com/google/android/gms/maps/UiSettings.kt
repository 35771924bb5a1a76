// Stands in for the Maps SDK's com.google.android.gms.maps.UiSettings: the map's gesture and control switches;
// the zoom controls view is shown only while they are enabled.
package com.google.android.gms.maps

class UiSettings internal constructor(private val map: GoogleMap) {
    var isRotateGesturesEnabled = true
    var isMapToolbarEnabled = true
    var isZoomControlsEnabled = true
        set(value) {
            field = value
            map.updateControls()
        }
}
