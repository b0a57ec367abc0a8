package com.renrivio.haku_x

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import androidx.activity.ComponentActivity
import com.renrivio.haku_x.data.Lang
import java.io.File

/**
 * Starts the core again: shows the held frame (the picture kept from the game) and hands the
 * extras it was given to a new [NativeCoreActivity].
 */
class RelaunchActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GameImmersive.apply(window)
        heldFrame(this).takeIf { it.isFile }?.let { BitmapFactory.decodeFile(it.path) }?.let { frame ->
            setContentView(ImageView(this).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageBitmap(frame)
            })
        }
        if (savedInstanceState == null) {
            startActivity(Intent(this, NativeCoreActivity::class.java).putExtras(intent))
        }
        finish()
    }

    companion object {
        /** The picture shown while the core starts (e.g. a save state's screenshot). */
        fun heldFrame(context: Context): File = File(context.cacheDir, "held_frame.png")
    }
}
