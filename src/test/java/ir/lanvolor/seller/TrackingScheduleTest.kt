/*
 * Robolectric tests of TrackingSchedule and TrackingAlarmReceiver, read through the next alarm in
 * the shadow AlarmManager. setUp allows exact alarms and starts from an empty store.
 */
package ir.lanvolor.seller

import android.app.AlarmManager
import android.content.Intent
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.time.Instant
import java.time.LocalTime

@RunWith(RobolectricTestRunner::class)
class TrackingScheduleTest {
    private lateinit var phone: Phone
    private val alarm get() = shadowOf(phone.app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()

    @Before fun setUp() {
        phone = Phone()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    @Test fun scheduleArmsTheNextStartInTehranOnlyWhenEnabled() {
        TrackingSchedule.schedule(phone.app)
        // With enabled unset, schedule arms nothing.
        assertNull(alarm)
        TrackingStore.configure(phone.app) { it.put("enabled", true).put("tracking_start_time", "08:30") }
        TrackingSchedule.schedule(phone.app)
        val at = Instant.ofEpochMilli(alarm!!.triggerAtMs)
        assertEquals(LocalTime.of(8, 30), at.atZone(TrackingSchedule.zone).toLocalTime())
        // The alarm is the next 08:30 in Tehran, so it lies within the coming 24 hours.
        assertTrue(at.toEpochMilli() - System.currentTimeMillis() in 1..86_400_000)
    }

    @Test fun autoAlarmStartsTheServiceOnlyWhenAllowed() {
        TrackingStore.configure(phone.app) { it.put("enabled", true) }
        TrackingAlarmReceiver().onReceive(phone.app, Intent("negin.tracking.AUTO"))
        // Without permissions the AUTO alarm only writes a status; with all of them it starts the
        // service with AUTO.
        assertEquals("مجوز پس‌زمینه یا اعلان برای شروع خودکار کافی نیست؛ اپ را باز کنید", TrackingStore.read(phone.app).getString("status"))
        phone.grant(true)
        TrackingAlarmReceiver().onReceive(phone.app, Intent("negin.tracking.AUTO"))
        assertEquals("negin.tracking.AUTO", shadowOf(phone.app).nextStartedService.action)
    }

    @Test fun bootPastTheStartArmsFiveMinutesOut() {
        TrackingStore.configure(phone.app) { it.put("enabled", true).put("tracking_start_time", "00:00") }
        TrackingAlarmReceiver().onReceive(phone.app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // With the 00:00 start already past, boot arms the alarm about 300,000 ms ahead, within
        // 5,000 ms.
        assertEquals(300_000.0, (alarm!!.triggerAtMs - System.currentTimeMillis()).toDouble(), 5_000.0)
    }
}
