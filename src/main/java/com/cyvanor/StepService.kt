package com.cyvanor

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat

/**
 * Step tracker that runs as a foreground service so counting does not depend on the
 * JS engine being alive.
 *
 * The service owns the sensor listener and a partial wake lock, keeps the count in
 * memory, and pushes every step to [onStep] when it is set. It uses the hardware step
 * detector when available and falls back to a simple accelerometer threshold detector.
 */
class StepService : Service(), SensorEventListener {

    private var wakeLock: PowerManager.WakeLock? = null
    private var detector: Sensor? = null
    private var accel: Sensor? = null
    /**
     * Accelerometer state: the time of the last counted step, and whether magnitude is still above
     * the upper threshold.
     */
    private var lastStepTs = 0L
    private var above = false

    override fun onCreate() {
        super.onCreate()
        // Assigned here before onStartCommand or stopCounting use it.
        sm = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        detector = sm.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
        accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Set once at creation and mirrors the sensor that onStartCommand will pick.
        source = when {
            detector != null -> "step_detector"
            accel != null -> "accelerometer"
            else -> "none"
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "STOP") {
            stopCounting()
            stopForeground(true)
            stopSelf()
            return START_NOT_STICKY
        }

        // Every start begins a fresh count.
        currentSteps = 0
        above = false
        lastStepTs = 0L

        // The step detector wins when both exist, because it reports one event per step.
        val sensor = detector ?: accel
        // With no usable sensor the service stops without going foreground, and running stays
        // false.
        if (sensor == null) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Called right away, since a service launched with startForegroundService must enter the
        // foreground shortly after.
        startForeground()

        // Partial wake lock so the CPU keeps delivering sensor events with the screen off.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A start that arrives while counting first ends the earlier listener and lock.
        stopCounting()
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ymmude:steps").apply {
            // 6 × 60 × 60 × 1000 = 21,600,000 ms. After that the lock releases itself even if STOP
            // never arrives.
            acquire(6 * 60 * 60 * 1000L) // 6h safety cap
        }

        sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
        // Set only after the listener is registered, so running never reports true without a
        // listener.
        running = true
        // If killed, the system may recreate the service with a null intent. That is not STOP, so
        // counting restarts from 0.
        return START_STICKY
    }

    private fun startForeground() {
        // Notification channels exist only from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Walk tracking", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("YMMUDE Walk")
            .setContentText("Counting steps — earn \$YMMUDE while you walk")
            .setSmallIcon(android.R.drawable.ic_menu_directions)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        startForeground(NOTIF_ID, notif)
    }

    private fun stopCounting() {
        // Each release is guarded on its own, so one failure still lets the other run and running
        // be cleared.
        try { sm.unregisterListener(this) } catch (_: Exception) {}
        // The timed acquire may already have expired, so release only while it is still held.
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) {}
        wakeLock = null
        running = false
    }

    override fun onDestroy() {
        stopCounting()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private lateinit var sm: SensorManager

    override fun onSensorChanged(e: SensorEvent) {
        when (e.sensor.type) {
            Sensor.TYPE_STEP_DETECTOR -> emitStep()
            Sensor.TYPE_ACCELEROMETER -> {
                // Magnitude includes gravity, so it is about 9.8 m/s² at rest.
                val mag = Math.sqrt(
                    (e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2]).toDouble()
                ).toFloat()
                val now = System.currentTimeMillis()
                // Hysteresis: counting needs a rise past 11.5, and re-arming needs a drop below
                // 10, so jitter near one threshold can't double-count. The 300 ms gap caps
                // counting at about 3.3 steps per second.
                if (!above && mag > 11.5f && (now - lastStepTs) > 300) {
                    // Rising edge above the threshold, at least 300 ms after the last step.
                    above = true; lastStepTs = now; emitStep()
                } else if (above && mag < 10f) {
                    above = false
                }
            }
        }
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun emitStep() {
        // Pre-increment, so the first step delivers 1 and listeners get the new total.
        onStep?.invoke(++currentSteps)
    }

    /**
     * State lives in the companion so the module can read it without binding to the service.
     */
    companion object {
        const val NOTIF_ID = 4242
        const val CHANNEL_ID = "ymmude_steps"

        /** True while the foreground service is actively counting. */
        @JvmStatic var running = false
        /** Live step count for the current session (resets on each successful start). */
        @JvmStatic var currentSteps = 0
        /** Which backend is driving the count (for the JS sensorInfo read-out). */
        @JvmStatic var source = "none"
        /**
         * Set by [StepCounterModule] to forward each step to JS as a StepCounterUpdate
         * event. Invoked by the service for every counted step.
         */
        @JvmStatic var onStep: ((Int) -> Unit)? = null
    }
}
