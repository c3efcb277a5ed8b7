/*
 * Shows an image on a screen with a toolbar. start() puts a file URI for the file in the intent's
 * data, and onCreate loads that URI into the layout's image view with Picasso.
 */
package com.torrofen.printhand

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import com.squareup.picasso.Picasso
import java.io.File

/** Shows one image file whole, such as a scanned page. */
class ImageViewerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer)
        findViewById<Toolbar>(R.id.toolbar).let {
            // Pads the toolbar clear of the top system bar before it becomes the action bar, whose
            // up button setupActionBar then shows.
            ViewCompat.setOnApplyWindowInsetsListener(it, ToolbarInsetsListener())
            setSupportActionBar(it)
        }
        setupActionBar()
        Picasso.get().load(intent.data).into(findViewById<ImageView>(R.id.image))
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity, file: File) {
            activity.startActivity(Intent(activity, ImageViewerActivity::class.java).setData(Uri.fromFile(file)))
        }
    }
}
