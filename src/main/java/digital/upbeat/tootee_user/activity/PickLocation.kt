/*
 * Lets the user pick a point on a Google map and returns it to the caller as latitude, longitude
 * and address strings through setResult. onCreate reads the viaFrom extra, wires the confirm
 * button, then requests the map asynchronously. The ready callback sets up the map, centres it on
 * the last known network location if there is one, and adds a camera-idle listener that
 * reverse-geocodes the map centre after every move. The callback, getAddressFromLatLong and the
 * confirm button all share pickedLocation, adminArea and thoroughfare, and 0,0 in pickedLocation
 * means no position yet. In "shareMyLocation" mode the activity returns as soon as it has a
 * nonzero position, without waiting for confirm.
 */
package digital.upbeat.tootee_user.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.utils.BaseCompatActivity

import kotlinx.android.synthetic.main.activity_pick_location.*

import java.io.IOException
import java.util.Locale

class PickLocation : BaseCompatActivity() {
   
    /**
     * Stays null until getMapAsync delivers the map, so every !! on it appears only inside the
     * ready callback or listeners that the callback installs.
     */
    private var mMap: GoogleMap? = null
    lateinit var onMapReadyCallback: OnMapReadyCallback
    /**
     * Holds the fragment's root view, taken in onCreate just after getMapAsync is called; the
     * ready callback searches it for the location button.
     */
    private var mMapView: View? = null
    /**
     * Both the confirm button and the shareMyLocation idle path refuse a position where either
     * coordinate is exactly 0.0, so this initial value blocks a result until a real position
     * arrives.
     */
    private var pickedLocation = LatLng(0.0, 0.0)
    /**
     * Set only as a side effect of getAddressFromLatLong, and sent only by the confirm button. A
     * later lookup that finds nothing or fails leaves the previous values in place.
     */
    var adminArea: String? = null
    var thoroughfare: String? = null
    /**
     * Only "shareMyLocation" changes behaviour; any other value, or no extra, means the user pans
     * the map and then confirms.
     */
    var viaFrom: String = ""
   
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_location)

        intent.getStringExtra("viaFrom")?.let{
            viaFrom = it
        }

        // The button can be wired before the map exists because its listener reads pickedLocation
        // only when clicked.
        NavigationClickEvent()
        onMapReadyCallback = OnMapReadyCallback { googleMap ->
            mMap = googleMap
            mMap!!.isTrafficEnabled = false
            mMap!!.isIndoorEnabled = true
            mMap!!.isBuildingsEnabled = true
            mMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
            mMap!!.uiSettings.isRotateGesturesEnabled = false
            mMap!!.uiSettings.isZoomControlsEnabled = true
            mMap!!.uiSettings.isMapToolbarEnabled = true

            // The my-location layer is turned on only when both location permissions are already
            // granted; this activity does not ask for them.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            ) {
                mMap!!.isMyLocationEnabled = true
            }

            // Move the map's built-in my-location button to the top of the map
            val mapControlsId = "1".toInt()
            val myLocationButtonId = "2".toInt()
            // Depends on mMapView, which onCreate assigns right after the getMapAsync call.
            val locationButton = (mMapView!!.findViewById<View>(mapControlsId)
                .parent as View)
                .findViewById<View>(myLocationButtonId)
            val params = locationButton.layoutParams as RelativeLayout.LayoutParams
            // Passing 0 removes the top-alignment rule, then the one-argument call adds it again;
            // setMargins takes pixels, here top 65 and right 50.
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            params.setMargins(0, 65, 50, 0)


            val locationManager =
                getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Without the location permission there is no last known location to read.
            val location: Location? =
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    // This reads only the cached fix of the network provider, which can be null
                    // even when permission is granted.
                    locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) else null
            // With no last known network location, pickedLocation stays at 0,0 until the first
            // camera-idle event sets it.
            if (location != null) {
                pickedLocation = LatLng(location.latitude, location.longitude)
                findViewById<TextView>(R.id.pick_location_txt).text =getAddressFromLatLong(pickedLocation.latitude,pickedLocation.longitude)
                mMap!!.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        pickedLocation, 15F
                    )
                )

                // A located device returns straight away with coordinates and address only;
                // adminArea and thoroughfare are not included, unlike in the confirm path.
                if (viaFrom == "shareMyLocation"){
                    val intent = Intent()
                    intent.putExtra("latitude", pickedLocation.latitude.toString())
                    intent.putExtra("longitude", pickedLocation.longitude.toString())
                    intent.putExtra("address", pick_location_txt.text.toString())
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }

            // This fires after every camera move, including the moveCamera above. In
            // shareMyLocation mode the first idle event away from 0,0 (no position yet) ends the
            // activity, so the user cannot pan first.
            mMap!!.setOnCameraIdleListener {
                // The camera target is the centre of the map, so the picked point is whatever lies
                // under the middle of the screen.
                val latLng = mMap!!.cameraPosition.target
                val lati = latLng.latitude
                val longi = latLng.longitude
                Log.d("select_location", "$lati,$longi")
                pickedLocation = LatLng(lati, longi)
                findViewById<TextView>(R.id.pick_location_txt).text =getAddressFromLatLong(pickedLocation.latitude,pickedLocation.longitude)
                // Both coordinates must be nonzero, so the idle event at the initial 0,0 camera
                // does not end the activity.
                if (viaFrom == "shareMyLocation" && pickedLocation.latitude != 0.0 && pickedLocation.longitude != 0.0){
                    val intent = Intent()
                    intent.putExtra("latitude", pickedLocation.latitude.toString())
                    intent.putExtra("longitude", pickedLocation.longitude.toString())
                    intent.putExtra("address", pick_location_txt.text.toString())
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
        }

        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(onMapReadyCallback)
        mMapView = mapFragment.view
    }

    /**
     * Asks Geocoder for at most one result. It returns that result's first address line, the
     * address_not_available string when the list is empty, or "" on IOException. As a side effect
     * it stores adminArea and thoroughfare.
     */
    fun getAddressFromLatLong(latitude: Double, longitude: Double): String {
        var address1 = ""
        val geocoder = Geocoder(this, Locale.getDefault())
        var addresses: List<Address>? = null

        addresses = try {
            geocoder.getFromLocation(
                latitude,
                longitude, 1
            )
        } catch (e: IOException) {
            e.printStackTrace()
            return ""
        }
        if (addresses!!.isNotEmpty()) { // You can get only address also from here
            address1 = addresses.get(0).getAddressLine(0)

            try {
                addresses[0].locality // You can get only city from here
                adminArea = addresses[0].adminArea // You can get only state from here
                addresses[0].countryName // You can get only country name from here
                addresses[0].postalCode // You can get only postal code from here
                addresses[0].featureName // You can get only featured name here
                thoroughfare = addresses[0].thoroughfare // You can get only street address here
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            address1 = getString(R.string.address_not_available)
        }
        return address1
    }


    //todo -----all click events------------
    fun NavigationClickEvent() {
        // Clicks do nothing while either coordinate is 0.0.
        pick_confirm_location.setOnClickListener {
            if (pickedLocation.latitude != 0.0 && pickedLocation.longitude != 0.0) {

                val intent = Intent()
                intent.putExtra("latitude", pickedLocation.latitude.toString())
                intent.putExtra("longitude", pickedLocation.longitude.toString())
                intent.putExtra("address", pick_location_txt.text.toString())
                // adminArea and thoroughfare may be null here; the caller receives null extras in
                // that case.
                intent.putExtra("adminArea", adminArea)
                intent.putExtra("thoroughfare", thoroughfare)

                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }

}
