package com.cyvanor

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * JS bridge to the step tracker.
 *
 * Step counting is driven by the foreground [StepService]. Each counted step is pushed
 * to JS as a `StepCounterUpdate` event ({ steps }) via [StepService.onStep]. JS can read
 * the current in-memory count at any time through [getSteps].
 */
class StepCounterModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    private val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val prefs by lazy { ctx.getSharedPreferences("ymmude_prefs", Context.MODE_PRIVATE) }

    init {
        // Forward every step counted by the service to JS; emit failures are ignored.
        StepService.onStep = { steps ->
            try {
                ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("StepCounterUpdate", Arguments.createMap().apply { putInt("steps", steps) })
            } catch (_: Exception) {
            }
        }
    }

    // The React context is going away: drop the callback that holds it. The service keeps counting.
    override fun invalidate() {
        StepService.onStep = null
        super.invalidate()
    }

    override fun getName() = NAME

    @ReactMethod
    fun start(promise: Promise) {
        // Idempotent — if the service is already counting, report its current count.
        if (StepService.running) {
            promise.resolve(StepService.currentSteps)
            return
        }
        // The service resets its count to 0 when it starts, so resolving 0 here matches the count
        // it begins from.
        ctx.startForegroundService(Intent(ctx, StepService::class.java))
        promise.resolve(0)
    }

    @ReactMethod
    fun stop(promise: Promise) {
        // Read before STOP is sent, so the resolved total is the count at the moment of this call.
        val total = StepService.currentSteps
        if (StepService.running) {
            // STOP is delivered through onStartCommand of the running service. It is skipped when
            // idle, so a service is never created just to be stopped.
            ctx.startService(Intent(ctx, StepService::class.java).setAction("STOP"))
        }
        promise.resolve(total)
    }

    @ReactMethod
    fun getSteps(promise: Promise) {
        // After stop this still returns the last session's count. Only the next start resets it.
        promise.resolve(StepService.currentSteps)
    }

    @ReactMethod
    fun isRunning(promise: Promise) {
        promise.resolve(StepService.running)
    }

    @ReactMethod
    fun sensorInfo(promise: Promise) {
        val m = Arguments.createMap()
        // Reports only whether the hardware exists. The service prefers the step detector when
        // both are present.
        m.putBoolean("stepDetector", sm.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null)
        m.putBoolean("accelerometer", sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null)
        // source is written only in the service's onCreate, so while idle a fixed label is
        // reported instead.
        m.putString("source", if (StepService.running) StepService.source else "service:idle")
        promise.resolve(m)
    }

    // ── API key, stored on-device ──────────
    @ReactMethod
    fun setApiKey(key: String, promise: Promise) {
        prefs.edit().putString("api_key", key).apply()
        promise.resolve(true)
    }

    @ReactMethod
    fun getApiKey(promise: Promise) {
        // Resolves an empty string until setApiKey has stored a value.
        promise.resolve(prefs.getString("api_key", ""))
    }

    // RN requires these for NativeEventEmitter subscriptions.
    @ReactMethod fun addListener(eventName: String) {}
    @ReactMethod fun removeListeners(count: Int) {}

    companion object { const val NAME = "StepCounter" }
}
