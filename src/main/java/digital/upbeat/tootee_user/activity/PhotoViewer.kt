/*
 * Shows one image full screen with its name as the title; the back arrow closes the screen.
 */
package digital.upbeat.tootee_user.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import digital.upbeat.tootee_user.utils.BaseCompatActivity

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.helper.HelperMethods

/**
 * Shows the "image_url" extra full screen under the "name" extra as title.
 */
class PhotoViewer : BaseCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_viewer)
        findViewById<TextView>(R.id.photoName).text = intent.getStringExtra("name")
        // A missing url becomes an empty string, which loadImage treats as blank and answers with
        // the placeholder.
        HelperMethods(this).loadImage(intent.getStringExtra("image_url") ?: "", findViewById<ImageView>(R.id.photoImage))
        findViewById<ImageView>(R.id.navBack).setOnClickListener { finish() }
    }
}
