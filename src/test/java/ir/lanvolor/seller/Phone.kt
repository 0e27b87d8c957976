/*
 * Test helper for the tests and the start: a fresh phone that plays the parts of Android that
 * Robolectric only records: it runs started services, destroys stopped ones and runs the looper.
 */
package ir.lanvolor.seller

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

class Phone {
    val app = RuntimeEnvironment.getApplication()!!
    var service: ServiceController<WorkTrackingService>? = null

    init {
        AndroidKeyStore.install()
        TrackingStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
    }

    /** The user accepts the location and notification prompts, and "always" too with background. */
    fun grant(background: Boolean) = shadowOf(app).grantPermissions(
        *listOfNotNull(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_BACKGROUND_LOCATION.takeIf { background }).toTypedArray()
    )

    /** Runs Android's part for up to steps rounds of about 20 ms, or until done holds. */
    fun run(steps: Int = 100, done: () -> Boolean = { false }) {
        repeat(steps) {
            if (done()) return
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                service = (service ?: Robolectric.buildService(WorkTrackingService::class.java).create()).withIntent(intent).startCommand(0, 0)
            }
            if (shadowOf(app).nextStoppedService != null || service?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
                service?.destroy()
                service = null
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    fun screen(intent: Intent? = null) = Robolectric.buildActivity(TrackingActivity::class.java, intent).setup().get()

    fun button(screen: Activity, number: Int) = views(screen.window.decorView).filterIsInstance<Button>()[number - 1]

    fun texts(screen: Activity) = views(screen.window.decorView).filterIsInstance<TextView>().map { it.text }.filter { it.isNotEmpty() }

    fun views(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
