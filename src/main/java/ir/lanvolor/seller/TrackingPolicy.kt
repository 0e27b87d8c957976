/*
 * Pure rules for tracking: when the next daily start falls in Tehran time, whether a location fix
 * is kept, and whether a shift may start.
 */
package ir.lanvolor.seller

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.abs

object TrackingPolicy {
    fun nextStart(now: Instant, startTime: String = "07:00"): Instant {
        val zone = ZoneId.of("Asia/Tehran")
        val zoned = now.atZone(zone)
        val candidate = zoned.toLocalDate().atTime(LocalTime.parse(startTime)).atZone(zone)
        // A start time equal to now rolls over to tomorrow. At 06:59 the result is 07:00 today; at
        // 07:00 it is 07:00 tomorrow.
        return (if (candidate.isAfter(zoned)) candidate else candidate.plusDays(1)).toInstant()
    }
    fun accept(latitude: Double, longitude: Double, accuracy: Float, captured: Long, now: Long, previous: Long, speed: Float?): Boolean {
        if (!latitude.isFinite() || latitude !in -90.0..90.0 || !longitude.isFinite() || longitude !in -180.0..180.0) return false
        if (!accuracy.isFinite() || accuracy !in 0f..100f || abs(now - captured) > 120_000L) return false
        // When the speed is finite and under 0.8 the spacing is 60 s; null or other speeds use 30
        // s. A fix captured 45 s after previous therefore passes only in the 30 s case.
        val interval = if (speed != null && speed.isFinite() && speed < 0.8f) 60_000 else 30_000
        return captured - previous >= interval
    }
    fun mayStart(enabled: Boolean, eligible: Boolean, leave: Boolean, closed: Boolean, pendingEnd: Boolean): Boolean =
        enabled && eligible && !leave && !closed && !pendingEnd
}
