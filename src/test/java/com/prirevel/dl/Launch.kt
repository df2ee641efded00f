/*
 * Builds MainActivity from a MAIN or SEND intent, lets Robolectric's main looper run for about
 * three seconds so answers posted back from background work reach the screen, then renders the
 * window's decor view into an ARGB bitmap and saves it as a lossless PNG.
 */
package com.prirevel.dl

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, not a test (its name keeps it out of `mvn test`): Robolectric stands for the phone and runs
 * the real MainActivity, with a SEND intent when -Ddl.share=<link> is given, then writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN)
        // setAction returns the same Intent, so this chain turns the MAIN intent into a SEND
        // carrying the link as EXTRA_TEXT; without the property the activity starts plain.
        System.getProperty("dl.share")?.let { intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, it) }
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is measured and laid out and has a size to draw at.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The history call runs on Dispatchers.IO; its answer is drawn once the main looper runs again.
        repeat(30) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
