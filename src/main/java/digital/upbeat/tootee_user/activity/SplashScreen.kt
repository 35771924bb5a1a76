package digital.upbeat.tootee_user.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.utils.BaseCompatActivity

/**
 * Launcher. Asks for the location permission PickLocation relies on, then sends a first-run user
 * to ShareLocation and everyone else to HostPage.
 */
class SplashScreen : BaseCompatActivity() {

    private val LOCATION_REQUEST = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            route()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                LOCATION_REQUEST
            )
        }
    }

    // Routes whatever the answer.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_REQUEST) {
            route()
        }
    }

    private fun route() {
        // ShareLocation with no viaFrom opens HostPage itself once the location is posted.
        val intent = if (PreferencesHelper(this).getInitialTime()) {
            Intent(this, ShareLocation::class.java)
        } else {
            Intent(this, HostPage::class.java).putExtra("page", "Home")
        }
        startActivity(intent)
        finish()
    }
}
