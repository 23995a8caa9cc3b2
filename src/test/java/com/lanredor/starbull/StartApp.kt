package com.lanredor.starbull

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * Not a test: the README's start command (`mvn -q test -Dtest=StartApp`). It starts the back-end stand-in and
 * Redis, runs the app from the manifest's launcher intent, follows it to the screen it settles on, prints that
 * activity and saves a screenshot of it to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() {
        AppDriver.startBackEnd()
        val activity = AppDriver.follow(AppDriver.launcherIntent())
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(AppDriver.target(), "screenshot.png")
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Settled on ${activity.javaClass.name}; screenshot: ${out.absolutePath}")
    }
}
