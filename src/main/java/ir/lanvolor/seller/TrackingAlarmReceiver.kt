/*
 * Handles both boot broadcasts and the daily auto-start alarm. Every delivery re-arms the alarm,
 * but only the alarm action goes on to launch WorkTrackingService in the foreground. A status
 * message is stored whenever config, permissions or Android block that start.
 */
package ir.lanvolor.seller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import java.time.LocalTime

class TrackingAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // After a boot that lands past the configured start time (default 07:00), the alarm is
        // re-armed five minutes out instead of for the next day. For example, a boot at 09:10 arms
        // 09:15.
        val afterBoot = intent.action == Intent.ACTION_BOOT_COMPLETED &&
            LocalTime.now(TrackingSchedule.zone) >= LocalTime.parse(TrackingStore.config(context).optString("tracking_start_time", "07:00"))
        TrackingSchedule.schedule(context, afterBoot)
        if (intent.action != "negin.tracking.AUTO") return
        if (!TrackingStore.config(context).optBoolean("enabled") || !TrackingSchedule.ready(context, true)) {
            TrackingStore.change(context) { it.put("status", "مجوز پس‌زمینه یا اعلان برای شروع خودکار کافی نیست؛ اپ را باز کنید") }
            return
        }
        try {
            ContextCompat.startForegroundService(context, Intent(context, WorkTrackingService::class.java).setAction("negin.tracking.AUTO"))
        } catch (_: RuntimeException) {
            TrackingStore.change(context) { it.put("status", "اندروید شروع پس‌زمینه را نپذیرفت؛ اپ را باز کنید") }
        }
    }
}
