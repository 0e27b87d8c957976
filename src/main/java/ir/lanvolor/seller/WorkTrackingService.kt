/*
 * The foreground recording service. BEGIN enables tracking, sends and then runs the AUTO check;
 * AUTO records while TrackingPolicy.mayStart holds within the day's hours (Tehran); END closes the
 * day and sends it; SYNC only sends. Sends run one at a time on a worker thread, and what is queued
 * behind them runs after them on the main looper. Feedback is a status string in TrackingStore.
 */
package ir.lanvolor.seller

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Commands, location callbacks, the end timer and continuations from later all run on the main
 * looper. Only send's task runs on the sender thread, and it writes the store too.
 */
class WorkTrackingService : Service(), LocationListener {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Armed by auto to fire at tracking_end_time, it ends the day with reason "time", just as a
     * user end would.
     */
    private val timeUp = Runnable { end("time") }
    /**
     * True while this instance has the GPS listener registered, so auto never registers it twice.
     */
    private var recording = false
    /**
     * Cleared in onDestroy so that continuations later already queued do nothing once the service
     * is gone.
     */
    private var alive = true

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every command first puts the service in the foreground with the same notification id,
        // including commands that quit right away.
        startForeground(1, notification())
        // SYNC keeps a recording service alive and otherwise quits once the send is done. The else
        // branch goes through later, so it waits for any send in flight.
        when (intent?.action) {
            "negin.tracking.BEGIN" -> {
                TrackingStore.configure(this) { it.put("enabled", true) }
                TrackingSchedule.schedule(this)
                // auto runs only after this send, so the console's reply (hours, eligible) is
                // already merged into config when auto checks it.
                send { auto() }
            }
            "negin.tracking.END" -> end("user")
            "negin.tracking.SYNC" -> send { if (!recording) quit() }
            // AUTO, or a restart by the system with no intent.
            else -> later { auto() }
        }
        // A sticky service restarted by the system gets a null intent, so it takes the else branch
        // to auto.
        return START_STICKY
    }

    private fun notification(): Notification {
        // This runs on every command, and creating a channel that already exists with the same
        // values does nothing.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("tracking", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        val screen = Intent(this, TrackingActivity::class.java)
        // The end action opens the confirmation-only path of TrackingActivity.
        val end = PendingIntent.getActivity(
            this, 1, Intent(screen).putExtra("end_daily_visit", true), PendingIntent.FLAG_IMMUTABLE
        )
        // The screen intent uses request code 0 and the end action uses 1. Extras don't make
        // PendingIntents distinct, so with one code both would resolve to the same PendingIntent
        // and the end_daily_visit extra could be lost.
        return Notification.Builder(this, "tracking")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("موقعیت کاری در حال ثبت است")
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_IMMUTABLE))
            .addAction(Notification.Action.Builder(null, "اعلام پایان ویزیت روزانه", end).build())
            .build()
    }

    /**
     * Decides whether to record now. If so, it starts or keeps recording; if not, it writes the
     * first matching reason to status and quits.
     */
    private fun auto() {
        val config = TrackingStore.config(this)
        val today = TrackingSchedule.date()
        val leaves = config.optJSONArray("leave_dates") ?: JSONArray()
        val leave = (0 until leaves.length()).any { leaves.optString(it) == today }
        val closed = config.optString("closedDate") == today
        // closedDate blocks only the same day, but a pendingClosedDate of any day blocks until a
        // send succeeds and turns it into closedDate.
        val pending = config.has("pendingClosedDate")
        val now = LocalTime.now(TrackingSchedule.zone)
        // Start is inclusive and end exclusive. With the defaults 07:00 and 23:59, recording is
        // allowed from 07:00:00 up to just before 23:59.
        val end = LocalTime.parse(config.optString("tracking_end_time", "23:59"))
        if (!TrackingPolicy.mayStart(config.optBoolean("enabled"), config.optBoolean("eligible"), leave, closed, pending) ||
            now < LocalTime.parse(config.optString("tracking_start_time", "07:00")) || now >= end
        ) {
            TrackingStore.change(this) {
                // Reasons are checked in this order, so a leave day reports leave even if that day
                // was also closed.
                it.put("status", when {
                    leave -> "امروز مرخصی است؛ موقعیت ثبت نمی‌شود"
                    closed -> "ویزیت امروز پایان یافته است"
                    pending -> "پایان روز در انتظار ارسال است؛ «بررسی اتصال و ارسال اطلاعات» را بزنید"
                    !config.optBoolean("enabled") || !config.optBoolean("eligible") -> "شرایط کاری هنوز در کنسول تأیید نشده است"
                    else -> "خارج از ساعت کاری؛ ثبت در ساعت تنظیم‌شده شروع می‌شود"
                })
            }
            quit()
            return
        }
        TrackingStore.change(this) {
            // The shift id and start time are created once and survive repeated auto calls and
            // restarts. They are removed only after a closed day is sent.
            if (!it.has("client_shift_id")) it.put("client_shift_id", UUID.randomUUID().toString()).put("started_at", Instant.now().toString())
            it.put("active", true).put("status", "ثبت موقعیت کاری در جریان است")
        }
        // Requests GPS fixes every 30 s with no minimum distance, delivered on the main looper.
        if (!recording) getSystemService(LocationManager::class.java)
            .requestLocationUpdates(LocationManager.GPS_PROVIDER, 30_000L, 0f, this, Looper.getMainLooper())
        recording = true
        handler.removeCallbacks(timeUp)
        // The timer is re-armed for the gap to the end time: at 17:00 with end 18:30 it fires
        // after 5,400,000 ms. Removing it first leaves one timer however often auto runs.
        handler.postDelayed(timeUp, Duration.between(now, end).toMillis())
    }

    /**
     * Checks each fix with TrackingPolicy.accept against the time of the last accepted fix.
     * Accepted fixes are appended to points, and each one starts a send with nothing after it.
     */
    override fun onLocationChanged(location: Location) {
        val state = TrackingStore.read(this)
        if (!TrackingPolicy.accept(
                location.latitude, location.longitude, location.accuracy, location.time, System.currentTimeMillis(),
                state.optLong("last_fix"), if (location.hasSpeed()) location.speed else null
            )) return
        TrackingStore.change(this) {
            it.put("points", (it.optJSONArray("points") ?: JSONArray()).put(JSONObject()
                .put("lat", location.latitude).put("lng", location.longitude)
                .put("accuracy", location.accuracy).put("at", Instant.ofEpochMilli(location.time).toString())))
            it.put("last_fix", location.time)
        }
        send {}
    }

    private fun end(reason: String) {
        stopRecording()
        TrackingStore.change(this) { s ->
            if (s.has("client_shift_id")) s.put("ended_at", s.optString("ended_at").ifEmpty { Instant.now().toString() }).put("end_reason", reason)
            s.put("active", false).put("status", "ثبت متوقف شد؛ پایان روز در انتظار ارسال است")
        }
        // This is set even when there is no shift, and auto refuses to start until a successful
        // send clears it.
        TrackingStore.configure(this) { it.put("pendingClosedDate", TrackingSchedule.date()) }
        send { quit() }
    }

    /**
     * Posts the shift keys in state, closed_date and all points, then merges every key of the
     * reply into config and drops the points that were sent. On any failure only status changes,
     * so points and pendingClosedDate stay for the next send.
     */
    private fun send(then: () -> Unit) {
        sender.execute {
            val state = TrackingStore.read(this)
            val config = TrackingStore.config(this)
            val points = state.optJSONArray("points") ?: JSONArray()
            val closed = config.optString("pendingClosedDate")
            val status = try {
                val http = URL(getString(R.string.console) + "tracking").openConnection() as HttpURLConnection
                http.connectTimeout = 15_000
                http.readTimeout = 15_000
                http.doOutput = true
                http.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                http.outputStream.use {
                    // JSONObject(state, shift) copies only the shift keys present. put with a null
                    // value removes the key, so closed_date is absent when nothing is pending.
                    it.write(JSONObject(state, shift).put("closed_date", config.opt("pendingClosedDate")).put("points", points).toString().toByteArray())
                }
                // A non-200 reply throws here and is reported like a lost connection.
                check(http.responseCode == 200)
                val settings = JSONObject(http.inputStream.bufferedReader().readText())
                TrackingStore.configure(this) { c ->
                    settings.keys().forEach { c.put(it, settings.get(it)) }
                    if (closed.isNotEmpty()) c.put("closedDate", closed).remove("pendingClosedDate")
                }
                TrackingStore.change(this) { s ->
                    // Points kept while this send was on its way stay.
                    val all = s.optJSONArray("points") ?: JSONArray()
                    // Only the first points.length() entries were sent: with 3 sent and 5 stored
                    // now, entries 3 and 4 remain. This relies on points only being appended
                    // between the snapshot and here.
                    s.put("points", JSONArray((points.length() until all.length()).map { all.get(it) }))
                    // Shift keys are cleared only after a closed day was sent, so the next auto
                    // starts a new shift id.
                    if (closed.isNotEmpty()) shift.forEach { s.remove(it) }
                }
                if (settings.optString("tracking_start_time") != config.optString("tracking_start_time")) TrackingSchedule.schedule(this)
                "اطلاعات در ساعت ${LocalTime.now(TrackingSchedule.zone).withNano(0)} به کنسول ارسال شد"
            } catch (_: Exception) {
                "اتصال به کنسول برقرار نشد؛ اطلاعات ذخیره است و بعداً ارسال می‌شود"
            }
            TrackingStore.change(this) { it.put("status", status) }
        }
        later(then)
    }

    /**
     * alive drops then if the service was destroyed before the post ran.
     */
    private fun later(then: () -> Unit) = sender.execute { handler.post { if (alive) then() } }

    private fun stopRecording() {
        getSystemService(LocationManager::class.java).removeUpdates(this)
        handler.removeCallbacks(timeUp)
        recording = false
    }

    private fun quit() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * alive is cleared before anything else so that queued continuations can't restart recording
     * on a dead instance.
     */
    override fun onDestroy() {
        alive = false
        stopRecording()
        super.onDestroy()
    }

    companion object {
        /**
         * Shared by all instances of the service, so a send started by a destroyed instance still
         * finishes and the next instance's sends queue behind it.
         */
        private val sender = Executors.newSingleThreadExecutor()
        private val shift = arrayOf("client_shift_id", "started_at", "ended_at", "end_reason")
    }
}
