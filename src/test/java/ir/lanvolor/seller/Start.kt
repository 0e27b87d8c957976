/*
 * The start (not a test): launches the manifest's launcher activity for a user who accepts every
 * permission, prints the screen's texts and saves it to target/screen.png. -Dsteps are a person's
 * steps (see README.md), each followed by the screen's texts.
 */
package ir.lanvolor.seller

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
class Start {
    @Test
    fun start() {
        val phone = Phone()
        phone.grant(true)
        // Lets the app's exact-alarm check pass, as on a phone where the user allowed it.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Timestamp of the next simulated fix. Each fix step advances it by 60 s, so successive
        // fixes are a minute apart.
        var fix = System.currentTimeMillis()
        var screen = open(phone.app.packageManager.getLaunchIntentForPackage(phone.app.packageName)!!)
        show(phone, screen)
        // With -Dsteps="1; fix 35.7 51.4; 6" the steps are: a click on button 1, a GPS fix at that
        // latitude and longitude, and a click on button 6. Blank steps are dropped.
        for (step in System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            println("\n> $step")
            val words = step.split(" ")
            if (words[0] == "fix") shadowOf(phone.app.getSystemService(LocationManager::class.java)).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = words[1].toDouble(); longitude = words[2].toDouble(); accuracy = 10f; time = fix; elapsedRealtimeNanos = fix * 1_000_000
                }
            ).also { fix += 60_000 }
            else phone.button(screen, step.toInt()).performClick()
            phone.run()
            // An activity of this app that the step started becomes the new screen; an intent for
            // another app is only printed.
            shadowOf(screen).nextStartedActivity?.let { next ->
                if (next.component?.packageName == phone.app.packageName) screen = open(next)
                else println("[Android opens ${next.action} ${next.data ?: ""}]")
            }
            // A longer second run of about 2 s gives sends queued by the step time to finish
            // before the texts are printed.
            phone.run(110)
            show(phone, screen)
        }
        val view = screen.window.decorView
        // The size comes from the w360dp-h900dp qualifier, and native graphics mode makes draw
        // produce actual pixels.
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: android.content.Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private fun show(phone: Phone, screen: Activity) {
        println("[${screen.javaClass.simpleName}]")
        phone.texts(screen).forEach(::println)
        phone.views(screen.window.decorView).filterIsInstance<WebView>().forEach { println("(page) ${shadowOf(it).lastLoadedUrl}") }
    }
}
