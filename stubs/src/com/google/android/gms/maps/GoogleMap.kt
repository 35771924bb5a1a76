// Stands in for the Maps SDK's com.google.android.gms.maps.GoogleMap (the real renderer needs the Play services
// app): keeps the display switches, the camera position and the added markers; every camera move is reported to
// the camera-idle listener on the main thread.
package com.google.android.gms.maps

import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor() {

    var isTrafficEnabled = false
    var isIndoorEnabled = true
    var isBuildingsEnabled = true
    var mapType = MAP_TYPE_NORMAL
    var isMyLocationEnabled = false
        set(value) {
            field = value
            updateControls()
        }
    val uiSettings = UiSettings(this)
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set
    val markers = ArrayList<Marker>()

    private var onCameraIdleListener: OnCameraIdleListener? = null
    private var zoomControls: View? = null
    private var myLocationButton: View? = null

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        onCameraIdleListener = listener
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = CameraPosition(update.target, update.zoom)
        Handler(Looper.getMainLooper()).post { onCameraIdleListener?.onCameraIdle() }
    }

    fun animateCamera(update: CameraUpdate) {
        // The camera jumps at once with no animation, unlike the real map, which animates the move
        // before reporting the camera idle.
        moveCamera(update)
    }

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(options)
        markers.add(marker)
        return marker
    }

    internal fun bindControls(zoomControls: View, myLocationButton: View) {
        this.zoomControls = zoomControls
        this.myLocationButton = myLocationButton
        updateControls()
    }

    internal fun updateControls() {
        zoomControls?.visibility = if (uiSettings.isZoomControlsEnabled) View.VISIBLE else View.GONE
        myLocationButton?.visibility = if (isMyLocationEnabled) View.VISIBLE else View.GONE
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
    }
}
