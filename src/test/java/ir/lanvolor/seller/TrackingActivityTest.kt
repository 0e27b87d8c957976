/*
 * Tests TrackingActivity through Robolectric by pressing buttons by their 1-based position among
 * the screen's Buttons, then checking the status in TrackingStore and the intents the screen
 * starts. Each test gets a fresh Phone, so the store starts empty. The service is never run:
 * started() only reads the action of the next service intent the app started.
 */
package ir.lanvolor.seller

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class TrackingActivityTest {
    private lateinit var phone: Phone
    private val app get() = phone.app
    private fun state() = TrackingStore.read(app)
    private fun status() = state().optString("status")
    /**
     * Takes the oldest started-service intent off Robolectric's queue, so each call sees the next
     * one.
     */
    private fun started() = shadowOf(app).nextStartedService.action
    /**
     * Idling after the click lets work posted by the dialog's handler run before the assertions.
     */
    private fun confirm() = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { idle() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before fun setUp() { phone = Phone() }

    @Test fun statusBlockShowsTheStore() {
        phone.grant(true)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        TrackingStore.change(app) { it.put("status", "پیام").put("points", JSONArray("[{}, {}]")) }
        TrackingStore.configure(app) { it.put("owner", "علی").put("enabled", true) }
        // Two placeholder points give the count 2. Background location and exact alarms are
        // allowed before the screen opens, and the block's lines come out as one text.
        assertTrue(phone.texts(phone.screen()).contains("پیام\nحساب: علی\nارسال نشده: 2\nشروع خودکار: آماده"))
    }

    @Test fun activationSendsBeginOnlyWithThePermissions() {
        val screen = phone.screen()
        phone.button(screen, 1).performClick()
        val asked = shadowOf(screen).lastRequestedPermission
        // Answers the screen's permission request by denying every permission asked.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("برای فعال‌سازی، دسترسی موقعیت دقیق و اعلان را تأیید کنید", status())
        // With only foreground permissions, BEGIN is still sent, and a dialog about allowing auto
        // start is shown.
        phone.grant(false)
        phone.button(screen, 1).performClick()
        idle()
        assertEquals("negin.tracking.BEGIN", started())
        assertEquals("اجازه شروع خودکار ساعت تنظیم‌شده", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test fun settingsButtonsOpenTheirScreens() {
        val screen = phone.screen()
        phone.button(screen, 2).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).nextStartedActivity.action)
        phone.button(screen, 3).performClick()
        // Button 3 opens app settings only after its dialog is confirmed, unlike button 2.
        confirm()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).nextStartedActivity.action)
        phone.button(screen, 4).performClick()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(screen).nextStartedActivity.action)
    }

    @Test fun endOfDailyVisit() {
        val screen = phone.screen()
        phone.button(screen, 5).performClick()
        assertEquals("جلسه فعالی برای اعلام پایان وجود ندارد", status())
        TrackingStore.change(app) { it.put("client_shift_id", "s") }
        // With a shift stored but no permissions, the screen ends the day itself. It writes the
        // reason, end time and pendingClosedDate, and requests a stop of the service.
        phone.button(screen, 5).performClick()
        assertEquals("user", state().getString("end_reason"))
        assertTrue(state().has("ended_at"))
        assertEquals(TrackingSchedule.date(), TrackingStore.config(app).getString("pendingClosedDate"))
        assertNotNull(shadowOf(app).nextStoppedService)
        phone.grant(false)
        phone.button(screen, 5).performClick()
        // Once permissions are granted, the same button hands the end to the service as END.
        assertEquals("negin.tracking.END", started())
    }

    @Test fun confirmationScreenSendsEnd() {
        phone.grant(false)
        TrackingStore.change(app) { it.put("client_shift_id", "s") }
        val screen = phone.screen(Intent(app, TrackingActivity::class.java).putExtra("end_daily_visit", true))
        confirm()
        assertEquals("negin.tracking.END", started())
        assertTrue(screen.isFinishing)
    }

    @Test fun syncButtonSendsSync() {
        phone.grant(false)
        phone.button(phone.screen(), 6).performClick()
        assertEquals("negin.tracking.SYNC", started())
    }

    @Test fun reportButtonOpensTheReportPage() {
        val screen = phone.screen()
        phone.button(screen, 7).performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertTrue(next.getBooleanExtra("tracking_page", false))
        val page = Robolectric.buildActivity(AssistantActivity::class.java, next).setup().get()
        // The WebView is the first child of the content frame.
        val web = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(app.getString(R.string.console) + "report", shadowOf(web).lastLoadedUrl)
    }
}
