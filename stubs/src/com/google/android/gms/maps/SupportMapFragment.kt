// Stands in for the Maps SDK's com.google.android.gms.maps.SupportMapFragment (the real renderer needs the Play
// services app): a plain map area with the control layer the real one has (zoom controls with id 1 and the
// my-location button with id 2, side by side in one RelativeLayout); getMapAsync hands the fragment's GoogleMap
// to the callback on the main thread once the fragment's view exists, then reports the camera idle.
package com.google.android.gms.maps

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment

open class SupportMapFragment : Fragment() {

    private val map = GoogleMap()
    private val pendingCallbacks = ArrayList<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val size = (40 * context.resources.displayMetrics.density).toInt()
        val margin = size / 4

        val zoomControls = View(context)
        zoomControls.id = 1
        zoomControls.setBackgroundColor(Color.WHITE)
        val zoomParams = RelativeLayout.LayoutParams(size, 2 * size)
        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        zoomParams.setMargins(margin, margin, margin, margin)

        val myLocationButton = View(context)
        myLocationButton.id = 2
        myLocationButton.setBackgroundColor(Color.WHITE)
        val buttonParams = RelativeLayout.LayoutParams(size, size)
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        buttonParams.setMargins(margin, margin, margin, margin)

        val controls = RelativeLayout(context)
        controls.addView(zoomControls, zoomParams)
        controls.addView(myLocationButton, buttonParams)

        val surface = View(context)
        surface.setBackgroundColor(Color.rgb(229, 227, 223))

        val root = FrameLayout(context)
        root.addView(surface, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        root.addView(controls, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        map.bindControls(zoomControls, myLocationButton)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (pendingCallbacks.isNotEmpty()) {
            Handler(Looper.getMainLooper()).post { deliverMap() }
        }
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        pendingCallbacks.add(callback)
        if (view != null) {
            Handler(Looper.getMainLooper()).post { deliverMap() }
        }
    }

    private fun deliverMap() {
        if (view == null) return
        val callbacks = ArrayList(pendingCallbacks)
        pendingCallbacks.clear()
        for (callback in callbacks) {
            callback.onMapReady(map)
        }
        // Once loaded, the map reports its camera idle, as the real one does after its first frame.
        map.moveCamera(CameraUpdate(map.cameraPosition.target, map.cameraPosition.zoom))
    }
}
