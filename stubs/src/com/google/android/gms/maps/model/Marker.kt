// Stands in for the Maps SDK's com.google.android.gms.maps.model.Marker: a marker added to the map.
package com.google.android.gms.maps.model

class Marker internal constructor(options: MarkerOptions) {
    val position = options.position!!
    val title = options.title
    val isDraggable = options.isDraggable
    val icon = options.icon
}
