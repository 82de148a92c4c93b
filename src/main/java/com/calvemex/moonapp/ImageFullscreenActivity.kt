package com.calvemex.moonapp

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.calvemex.moonapp.utils.ImageLoader

/**
 * Shows the image of the extra image_url full screen. A null or empty URL closes the screen.
 */
class ImageFullscreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val imageUrl = intent.getStringExtra("image_url")
        if (imageUrl.isNullOrEmpty()) {
            finish()
            return
        }
        setContentView(R.layout.activity_image_fullscreen)
        ImageLoader.load(findViewById<ImageView>(R.id.fullscreenImage), imageUrl)
    }
}
