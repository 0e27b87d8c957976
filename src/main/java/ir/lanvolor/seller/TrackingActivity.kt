/*
 * Builds a right-to-left tracking screen in code that asks for the location, notification,
 * background-location and exact-alarm permissions and sends start, end and sync actions to
 * WorkTrackingService. Feedback is written into TrackingStore as a status string rather than shown
 * directly. While the activity is resumed, a main-looper Runnable rereads the store every two
 * seconds and redraws the status text, so messages from the service and from this activity appear
 * the same way. When launched with the end_daily_visit extra, it shows only a confirmation dialog
 * and finishes, skipping the layout, the polling and the scheduling.
 */
package ir.lanvolor.seller

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.time.Instant

class TrackingActivity : ComponentActivity() {
    /**
     * Assigned only on the normal layout path of onCreate, so the refresh Runnable must never run
     * after the end_daily_visit early return.
     */
    private lateinit var status: TextView
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Registered as a field initializer, before the activity starts, as the Activity Result API
     * requires. The start action is sent only if every requested permission is granted. A single
     * denial, such as notifications refused on API 33, writes a status message instead.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.all { it }) {
            command("negin.tracking.BEGIN")
            explainBackground()
        } else TrackingStore.change(this) { it.put("status", "برای فعال‌سازی، دسترسی موقعیت دقیق و اعلان را تأیید کنید") }
    }

    /**
     * The callback ignores the granted flag and rebuilds the schedule whatever the user chose.
     */
    private val backgroundPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        TrackingSchedule.schedule(this)
    }

    private fun explainBackground() {
        // The dialog appears only on API 29 and later when background location is missing. On
        // exactly 29 the runtime request is launched directly; from 30 on, the user is sent to the
        // app's settings page instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) AlertDialog.Builder(this)
            .setTitle("اجازه شروع خودکار ساعت تنظیم‌شده")
            .setMessage("برای شروع در ساعت تنظیم‌شده حتی وقتی اپ باز نیست، دسترسی موقعیت را روی «همیشه مجاز» قرار دهید. ثبت فقط پس از تأیید شرایط کاری و خارج از مرخصی انجام می‌شود و اعلان دائمی دارد.")
            .setPositiveButton("تنظیم دسترسی") { _, _ ->
                if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.Q) backgroundPermission.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                else startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
            }.setNegativeButton("بعداً", null).show()
    }

    /**
     * Polls TrackingStore rather than observing it, so a change made elsewhere shows within about
     * two seconds.
     */
    private val refresh = object : Runnable {
        override fun run() {
            val state = TrackingStore.read(this@TrackingActivity)
            val config = TrackingStore.config(this@TrackingActivity)
            // Below API 31 exact alarms need no grant, so this is true there.
            val exact = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S ||
                getSystemService(android.app.AlarmManager::class.java).canScheduleExactAlarms()
            // The unsent count is the length of the stored points array, or 0 when there is none.
            // Auto-start reads as ready only when enabled, the exact-alarm grant and ready(true)
            // all hold.
            status.text = state.optString("status", "ردیابی خودکار هنوز فعال نشده") +
                "\nحساب: ${config.optString("owner")}" +
                "\nارسال نشده: ${state.optJSONArray("points")?.length() ?: 0}" +
                "\nشروع خودکار: ${if (
                    config.optBoolean("enabled") && exact &&
                    TrackingSchedule.ready(this@TrackingActivity, true)
                ) "آماده" else "نیازمند فعال‌سازی یا مجوز"}"
            // Reposts itself; onPause removes the pending callback, which stops the loop.
            handler.postDelayed(this, 2_000)
        }
    }

    /**
     * The checks run in order. An END with no client_shift_id only reports that no session exists.
     * If ready(false) fails, END is finished locally and the service is stopped, while other
     * actions only get a status. Otherwise the action is delivered to the foreground service.
     */
    private fun command(action: String) {
        if (action == "negin.tracking.END" &&
            !TrackingStore.read(this).has("client_shift_id")
        ) {
            TrackingStore.change(this) {
                it.put("status", "جلسه فعالی برای اعلام پایان وجود ندارد")
            }
            return
        }
        if (!TrackingSchedule.ready(this, false)) {
            if (action == "negin.tracking.END") {
                TrackingStore.change(this) {
                    if (it.has("client_shift_id")) {
                        // An existing ended_at is kept, so pressing end twice does not move the
                        // end time.
                        if (!it.has("ended_at")) it.put("ended_at", Instant.now().toString())
                        it.put("end_reason", "user")
                    }
                    it.put("active", false).put("status",
                        "ثبت متوقف شد؛ پایان روز در انتظار ارسال است")
                }
                TrackingStore.configure(this) {
                    // Records the current TrackingSchedule.date() in config as a closed day still
                    // waiting to be sent.
                    it.put("pendingClosedDate", TrackingSchedule.date())
                }
                stopService(Intent(this, WorkTrackingService::class.java))
            } else TrackingStore.change(this) {
                it.put("status", "برای شروع، مجوز موقعیت دقیق و اعلان را فعال کنید")
            }
            return
        }
        // The system can refuse a foreground-service start by throwing. The error is caught and
        // turned into a status message instead of a crash.
        try {
            ContextCompat.startForegroundService(
                this, Intent(this, WorkTrackingService::class.java).setAction(action)
            )
        } catch (_: RuntimeException) {
            TrackingStore.change(this) {
                it.put("status", "اندروید شروع سرویس را نپذیرفت؛ مجوزهای گوشی را بررسی کنید")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The confirmation-only path: every dialog outcome, including cancel, ends in finish().
        if (intent.getBooleanExtra("end_daily_visit", false)) {
            val dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("اعلام پایان ویزیت روزانه")
                .setMessage("پایان ویزیت روزانه اعلام شود؟ ردیابی امروز پس از ثبت پایان، دوباره شروع نمی‌شود.")
                .setPositiveButton("اعلام پایان") { _, _ -> 
                    command("negin.tracking.END")
                    finish()
                }
                .setNegativeButton("انصراف") { _, _ -> finish() }
                .setOnCancelListener { finish() }
                .show()
            // getButton returns the button only after show(), so the colour is set afterwards.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xffd7b259.toInt())
            // Returning here leaves status uninitialized; onResume checks the same extra so that
            // refresh is never posted.
            return
        }

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 48, 24, 24); layoutDirection = android.util.LayoutDirection.RTL }
        root.addView(TextView(this).apply { text = "موقعیت کاری نگین"; textSize = 24f })
        root.addView(TextView(this).apply { text = "با فعال‌سازی یک‌باره، ردیابی از ساعت تنظیم‌شده در کنسول به وقت تهران تا ساعت پایان تنظیم‌شده یا اعلام پایان ویزیت روزانه انجام می‌شود؛ روز مرخصی ثبت نمی‌شود. ثبت با اعلان دائمی و صفحه خاموش ادامه دارد و در قطع اینترنت ذخیره می‌شود. شروع دقیق با گوشی خاموش، توقف اجباری اپ یا محدودیت باتری تضمین‌شده نیست؛ بازکردن اپ شروع مجاز را دوباره بررسی می‌کند."; textSize = 16f })
        status = TextView(this).apply { textSize = 16f; setPadding(0, 16, 0, 16) }
        root.addView(status)
        root.addView(Button(this).apply { text = "فعال‌سازی ردیابی کاری از ساعت تنظیم‌شده"
            setOnClickListener {
                // Coarse location is requested alongside fine location. POST_NOTIFICATIONS is a
                // runtime permission only from API 33, so it is added just there.
                val needed = buildList {
                    add(Manifest.permission.ACCESS_FINE_LOCATION)
                    add(Manifest.permission.ACCESS_COARSE_LOCATION)
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        add(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
                permissions.launch(needed.toTypedArray())
            }
        })
        root.addView(Button(this).apply { text = "تنظیمات دسترسی اپ"
            setOnClickListener {
                startActivity(Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")
                ))
            }
        })
        root.addView(Button(this).apply { text = "مجوز موقعیت در پس‌زمینه"
            setOnClickListener { explainBackground() }
        })
        root.addView(Button(this).apply { text = "مجوز شروع دقیق ساعت تنظیم‌شده"
            setOnClickListener {
                // Exact alarms need an explicit user grant from Android 12 on
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                    !getSystemService(android.app.AlarmManager::class.java).canScheduleExactAlarms()
                ) startActivity(
                    Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName"))
                ) else TrackingSchedule.schedule(this@TrackingActivity)
            }
        })
        root.addView(Button(this).apply { text = "اعلام پایان ویزیت روزانه"
            setOnClickListener { command("negin.tracking.END") }
        })
        root.addView(Button(this).apply { text = "بررسی اتصال و ارسال اطلاعات"
            setOnClickListener { command("negin.tracking.SYNC") }
        })
        root.addView(Button(this).apply { text = "گزارش و ویزیت‌های من"
            setOnClickListener {
                startActivity(Intent(this@TrackingActivity, AssistantActivity::class.java)
                    .putExtra("tracking_page", true))
            }
        })
        setContentView(ScrollView(this).apply { addView(root) })
    }

    override fun onResume() {
        super.onResume()
        // Mirrors the early return in onCreate, because refresh would touch the unset status view.
        if (intent.getBooleanExtra("end_daily_visit", false)) return
        handler.post(refresh)
        // Runs on every resume, so opening the app rebuilds the alarms and catchUp rechecks
        // whether an allowed start was missed.
        TrackingSchedule.schedule(this)
        TrackingSchedule.catchUp(this)
    }
    /**
     * Stops the two-second polling while the screen is not in the foreground.
     */
    override fun onPause() { handler.removeCallbacks(refresh); super.onPause() }
}
