/*
 * Plain JVM tests of TrackingPolicy's pure decisions: the Tehran next-start roll-over, fix
 * acceptance and the start gate.
 */
package ir.lanvolor.seller

import org.junit.Assert.*
import org.junit.Test
import java.time.LocalDateTime
import java.time.ZoneId

class TrackingPolicyTest {
    private fun tehran(time: String) = LocalDateTime.parse("2026-03-01T$time").atZone(ZoneId.of("Asia/Tehran")).toInstant()

    @Test fun nextStartRollsOverAtTheStartTime() {
        assertEquals(tehran("07:00"), TrackingPolicy.nextStart(tehran("06:59")))
        // At exactly 07:00 the next start is already the next day, 86,400 s later.
        assertEquals(tehran("07:00").plusSeconds(86_400), TrackingPolicy.nextStart(tehran("07:00")))
    }

    @Test fun acceptChecksBoundsAgeAndSpacing() {
        fun accept(latitude: Double = 35.7, accuracy: Float = 10f, captured: Long = 1_000_000, speed: Float? = null) =
            TrackingPolicy.accept(latitude, 51.4, accuracy, captured, 1_000_000, captured - 45_000, speed)
        assertTrue(accept())
        assertFalse(accept(latitude = 91.0))
        assertFalse(accept(accuracy = 101f))
        assertFalse(accept(captured = 879_000))
        assertFalse(accept(speed = 0.5f))
    }

    @Test fun mayStartNeedsEveryCondition() {
        val good = listOf(true, true, false, false, false)
        assertTrue(TrackingPolicy.mayStart(true, true, false, false, false))
        for (i in good.indices) {
            // Flips one of the five inputs at a time, and every single flip must refuse.
            val c = good.toMutableList().also { it[i] = !it[i] }
            assertFalse(TrackingPolicy.mayStart(c[0], c[1], c[2], c[3], c[4]))
        }
    }
}
