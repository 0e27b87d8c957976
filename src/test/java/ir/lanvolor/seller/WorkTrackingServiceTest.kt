/*
 * A local HttpServer on the console's port answers /tracking with the settings JSON and keeps
 * every posted body. Phone.run plays Android's part, so BEGIN, fixes, END and SYNC pass through
 * the real service and its sends. begin opens the screen with every permission and runs until the
 * store marks the shift active. Tests then check the posted bodies, config and state, and that the
 * service was destroyed after quitting.
 */
package ir.lanvolor.seller

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.time.LocalTime
import java.util.concurrent.CopyOnWriteArrayList

/** Runs the service through the app against a test console that records what it is sent. */
@RunWith(RobolectricTestRunner::class)
class WorkTrackingServiceTest {
    private lateinit var phone: Phone
    private lateinit var console: HttpServer
    private val posted = CopyOnWriteArrayList<JSONObject>()
    /**
     * Each successful send merges this into config. eligible and the hours 00:00 to 23:59:59 let
     * auto record at almost any time of day, and a test may change the settings before begin.
     */
    private var settings = """{"owner": "o", "tracking_start_time": "00:00", "tracking_end_time": "23:59:59", "eligible": true}"""
    private val app get() = phone.app
    private val today get() = TrackingSchedule.date()
    private val gps get() = shadowOf(app.getSystemService(LocationManager::class.java))

    @Before fun setUp() {
        phone = Phone()
        // Bound to the port of R.string.console so the app's own requests reach it.
        console = HttpServer.create(InetSocketAddress(URL(app.getString(R.string.console)).port), 0).apply {
            createContext("/tracking") { exchange ->
                posted += JSONObject(exchange.requestBody.readBytes().decodeToString())
                val body = settings.toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    @After fun tearDown() = console.stop(0)

    private fun state() = TrackingStore.read(app)
    private fun config() = TrackingStore.config(app)
    private fun status() = state().optString("status")

    private fun begin() = phone.screen().also {
        phone.grant(true)
        phone.button(it, 1).performClick()
        phone.run { state().optBoolean("active") }
    }

    private fun fix(accuracy: Float, time: Long) = gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
        it.latitude = 35.7; it.longitude = 51.4; it.accuracy = accuracy; it.time = time; it.elapsedRealtimeNanos = time * 1_000_000
    })

    @Test fun beginRecordsKeepsGoodFixesAndEndSendsTheDay() {
        val screen = begin()
        val service = phone.service!!.get()
        // The first notification action is the end action, and its intent carries end_daily_visit.
        val end = shadowOf(service).lastForegroundNotification.actions[0].actionIntent
        assertTrue(shadowOf(end).savedIntent.getBooleanExtra("end_daily_visit", false))
        assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(service))
        val shift = state().getString("client_shift_id")
        // The 10 m fix is accepted and the 500 m fix a minute later is not, so exactly one point
        // is sent across all posted bodies.
        fix(10f, System.currentTimeMillis())
        fix(500f, System.currentTimeMillis() + 60_000)
        phone.run(10)
        phone.button(screen, 5).performClick()
        // closedDate appears only after the END send succeeds.
        phone.run { config().has("closedDate") }
        assertEquals(1, posted.sumOf { it.getJSONArray("points").length() })
        val sent = posted.last()
        assertEquals(shift, sent.getString("client_shift_id"))
        assertEquals("user", sent.getString("end_reason"))
        assertEquals(today, sent.getString("closed_date"))
        assertEquals(today, config().getString("closedDate"))
        assertFalse(config().has("pendingClosedDate"))
        // After a closed day is accepted, the shift keys and the sent points are gone from state.
        assertFalse(state().has("client_shift_id"))
        assertEquals(0, state().getJSONArray("points").length())
        phone.run(5)
        // The send's quit stopped the service, and Phone.run destroyed it.
        assertNull(phone.service)
    }

    @Test fun autoIsRefusedOnLeaveEndedPendingOrOffHours() {
        phone.grant(true)
        for ((key, value, why) in listOf(
            Triple("leave_dates", JSONArray().put(today), "مرخصی"), Triple("closedDate", today, "پایان یافته"),
            Triple("pendingClosedDate", today, "انتظار ارسال"), Triple("tracking_start_time", "23:59:59", "خارج از ساعت"),
        )) {
            // Each case clears the other three keys so that only one reason applies. A start time
            // of 23:59:59 puts now before the start.
            TrackingStore.configure(app) { c ->
                listOf("leave_dates", "closedDate", "pendingClosedDate", "tracking_start_time").forEach { c.remove(it) }
                c.put("enabled", true).put("eligible", true).put(key, value)
            }
            TrackingSchedule.catchUp(app)
            phone.run(10)
            assertTrue(why, status().contains(why))
            // A refused auto quits, so no service remains.
            assertNull(phone.service)
        }
        assertFalse(state().has("client_shift_id"))
    }

    @Test fun consoleDownKeepsPointsAndTheEnd() {
        // With the console stopped the send fails, so points and pendingClosedDate stay as they
        // were.
        console.stop(0)
        phone.grant(false)
        TrackingStore.change(app) { it.put("points", JSONArray("[{}]")).put("client_shift_id", "s") }
        TrackingStore.configure(app) { it.put("pendingClosedDate", today) }
        phone.button(phone.screen(), 6).performClick()
        phone.run { status().startsWith("اتصال") }
        assertEquals(1, state().getJSONArray("points").length())
        assertEquals(today, config().getString("pendingClosedDate"))
        phone.run(5)
        assertNull(phone.service)
    }

    @Test fun shiftEndsByItselfAtTheEndTime() {
        // The end time is set 10 s from now. Idling the looper for 15 s fires the end timer, and
        // its send carries reason time.
        settings = settings.replace("23:59:59", LocalTime.now(TrackingSchedule.zone).plusSeconds(10).withNano(0).toString())
        begin()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        phone.run { config().has("closedDate") }
        assertEquals("time", posted.last().getString("end_reason"))
    }
}
