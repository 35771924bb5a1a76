// Stands in for the Maps SDK's com.google.android.gms.maps.model.MarkerOptions: position, title, draggable and icon
// of a marker to add.
package com.google.android.gms.maps.model

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var isDraggable = false
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }

    fun title(title: String?) = apply { this.title = title }

    fun draggable(draggable: Boolean) = apply { isDraggable = draggable }

    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
}
