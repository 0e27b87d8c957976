/*
 * Arms a single exact wake-up alarm that fires TrackingAlarmReceiver at the configured daily
 * start. It also checks the permissions the foreground tracking service needs and offers an
 * immediate start. schedule reads config and does nothing while tracking is disabled, and catchUp
 * skips the background-location check. Failures to arm or start are written as a status string
 * into TrackingStore instead of being thrown.
 */
package ir.lanvolor.seller

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

object TrackingSchedule {
    val zone: ZoneId = ZoneId.of("Asia/Tehran")
    private const val autoAction = "negin.tracking.AUTO"
    fun date(): String = LocalDate.now(zone).toString()
    private fun has(c: Context, permission: String) = ContextCompat.checkSelfPermission(c, permission) == PackageManager.PERMISSION_GRANTED
    /**
     * Fine location is always required. Notification permission is required only from API 33, and
     * background location only when background is true on API 29 or higher.
     */
    fun ready(c: Context, background: Boolean): Boolean =
        has(c, Manifest.permission.ACCESS_FINE_LOCATION) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || has(c, Manifest.permission.POST_NOTIFICATIONS)) &&
            (!background || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || has(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION))

    fun schedule(c: Context, retry: Boolean = false) {
        if (!TrackingStore.config(c).optBoolean("enabled")) return
        val now = ZonedDateTime.now(zone)
        // With retry the alarm fires five minutes from now; otherwise it fires at the next
        // occurrence of tracking_start_time, as computed by TrackingPolicy.nextStart.
        val next = if (retry) now.plusMinutes(5).toInstant() else TrackingPolicy.nextStart(now.toInstant(), TrackingStore.config(c).optString("tracking_start_time", "07:00"))
        val alarm = c.getSystemService(AlarmManager::class.java)
        // The fixed request code 700 with FLAG_UPDATE_CURRENT means each call replaces the earlier
        // alarm rather than adding another.
        val intent = PendingIntent.getBroadcast(c, 700, Intent(c, TrackingAlarmReceiver::class.java).setAction(autoAction), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarm.canScheduleExactAlarms()) {
                TrackingStore.change(c) { it.put("status", "برای شروع خودکار در ساعت تنظیم‌شده، مجوز زنگ دقیق را فعال کنید؛ بازکردن اپ شروع مجاز را بررسی می‌کند") }
            } else {
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.toEpochMilli(), intent)
            }
        } catch (_: SecurityException) {
            TrackingStore.change(c) { it.put("status", "مجوز شروع خودکار در تنظیمات گوشی فعال نیست") }
        }
    }

    fun catchUp(c: Context) {
        if (TrackingStore.config(c).optBoolean("enabled") && ready(c, false)) {
            try {
                ContextCompat.startForegroundService(c, Intent(c, WorkTrackingService::class.java).setAction(autoAction))
            } catch (_: RuntimeException) {
                TrackingStore.change(c) { it.put("status", "شروع خودکار محدود شده؛ صفحه موقعیت کاری را باز کنید") }
            }
        }
    }
}
