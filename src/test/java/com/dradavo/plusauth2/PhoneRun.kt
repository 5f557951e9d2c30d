/*
 * Plays the app's start under Robolectric with native graphics on a 540 by 960 dp screen. It saves
 * each screen as a PNG under target/screens and prints three texts from the main page. The fake
 * AndroidKeyStore provider is installed, and a secure keyguard is reported, before the splash is
 * built. After one second of looper time, the intent the splash started is used to open
 * MainActivity.
 */
package com.dradavo.plusauth2

import android.app.Activity
import android.app.KeyguardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import com.dradavo.plusauth2.stubs.AndroidKeyStoreProvider
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start example (not a test): plays the phone from the launcher through the splash into the main screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w540dp-h960dp-mdpi")
class PhoneRun {
    private fun draw(activity: Activity, name: String) {
        val v = activity.window.decorView
        // Pending layout and drawing run first, so the decor view has its final size before the
        // bitmap is made from it.
        shadowOf(Looper.getMainLooper()).idle()
        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $file")
    }

    @Test
    fun run() {
        AndroidKeyStoreProvider.install()
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)!!).setIsKeyguardSecure(true)
        val splash = Robolectric.buildActivity(DelaySplashActivity::class.java).setup().get()
        draw(splash, "splash")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        drainDatabase()
        // The page views exist only after database and looper work has run, so the test polls for
        // them rather than reading them at once.
        idleUntil { main.findViewById<TextView>(R.id.textView_fragment) != null }
        for (id in listOf(R.id.textView_fragment, R.id.TextView_sitename, R.id.button3)) {
            println(main.resources.getResourceEntryName(id) + ": " + main.findViewById<TextView>(id).text)
        }
        draw(main, "main")
    }
}
