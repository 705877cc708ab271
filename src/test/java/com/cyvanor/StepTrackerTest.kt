/*
 * Runs the step counter end to end under Robolectric: each test gets the module from the
 * Application's own package list, calls its promise methods through a capturing helper, and starts
 * the service from the intent the module sent. Shadow sensor events then drive the count. The
 * tests check counts, recorded events, foreground state and the wake lock. StepService keeps its
 * running flag and count in companion state that outlives each service, so it is reset before
 * every test. The module's start must run before a service can be built from the next started
 * intent.
 */
package com.cyvanor

import android.hardware.Sensor
import android.hardware.SensorManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.MockedStatic
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock

/**
 * The native side as the app joins it: the Application the host creates, the module its package
 * list hands out, and the service built from the intent that module sends. React Native's JS side
 * can't run here: a recording RCTDeviceEventEmitter stands in for it, and JavaOnlyMap for the
 * native maps of Arguments.
 */
@RunWith(RobolectricTestRunner::class)
class StepTrackerTest {
    companion object {
        // Turns SoLoader's native loading off before Robolectric creates MainApplication.
        @JvmStatic @BeforeClass fun noNativeLibraries() = SoLoader.setInTestMode()
    }

    /**
     * A getter, so each read returns the Application Robolectric creates for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * Sensors added through this shadow are the ones the service's SensorManager reports.
     */
    private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))
    /**
     * Pairs of event name and "steps" value, in emit order; JUnit builds a fresh test instance,
     * and so a fresh list, for each test.
     */
    private val events = mutableListOf<Pair<String, Int>>()
    private lateinit var nativeMaps: MockedStatic<Arguments>
    private lateinit var module: StepCounterModule

    /**
     * getPackages is protected on ReactNativeHost, so reflection is used to read the list the app
     * really hands React Native.
     */
    @Suppress("UNCHECKED_CAST")
    private fun packages() = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
        .apply { isAccessible = true }.invoke(app.reactNativeHost) as List<ReactPackage>

    @Before fun createModule() {
        // Companion state survives between tests, so both values are cleared here.
        StepService.running = false
        StepService.currentSteps = 0
        // Every static Arguments call answers with a new JavaOnlyMap, so the maps the module
        // builds need no native code and stay readable.
        nativeMaps = Mockito.mockStatic(Arguments::class.java) { JavaOnlyMap() }
        val ctx = object : BridgeReactContext(app) {
            // Records each RCTDeviceEventEmitter.emit(eventName, data).
            override fun <T : JavaScriptModule> getJSModule(c: Class<T>): T =
                c.cast(Proxy.newProxyInstance(c.classLoader, arrayOf(c)) { _, _, args ->
                    events += args[0] as String to (args[1] as ReadableMap).getInt("steps")
                })
        }
        // Each single() also asserts that the app lists exactly one StepCounterPackage and that it
        // creates exactly one module.
        module = packages().filterIsInstance<StepCounterPackage>().single().createNativeModules(ctx).single() as StepCounterModule
    }

    @After fun closeNativeMaps() = nativeMaps.close()

    /**
     * Only a resolve that happens before the method returns is captured, because the result is
     * read right after the call.
     */
    private fun call(method: (Promise) -> Unit): Any? {
        var result: Any? = null
        // The resolve callback gets its arguments as an array, and the resolved value is the first
        // one.
        method(PromiseImpl({ result = it[0] }, null))
        return result
    }

    private fun addSensor(type: Int) = ShadowSensor.newInstance(type).also { sensors.addSensor(it) }

    private fun send(sensor: Sensor, vararg values: Float) =
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor)

    private fun startService(): ServiceController<StepService> {
        assertEquals(0, call(module::start))
        // Builds the service from the intent the module just sent and runs onStartCommand with
        // flags 0 and start id 1.
        return Robolectric.buildService(StepService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    @Test fun appStartHostsTheStepCounterModuleAndTheCyvanorRoot() {
        assertEquals(listOf(MainReactPackage::class, StepCounterPackage::class), packages().map { it::class })
        assertEquals("StepCounter", module.name)
        assertEquals("cyvanor", MainActivity().reactActivityDelegate.mainComponentName)
    }

    @Test fun startRunsTheServiceInTheForegroundFromAFreshCount() {
        addSensor(Sensor.TYPE_STEP_DETECTOR)
        StepService.currentSteps = 5
        val service = shadowOf(startService().get())
        assertEquals(4242, service.lastForegroundNotificationId)
        assertEquals("ymmude_steps", service.lastForegroundNotification.channelId)
        assertEquals(true, call(module::isRunning))
        // Start reset the count from 5 to 0, as startService's assertion of 0 already showed.
        assertEquals(0, call(module::getSteps))
        // A start while running resolves the count and sends nothing.
        StepService.currentSteps = 3
        assertEquals(3, call(module::start))
        // No intent was sent, so nothing is queued.
        assertNull(shadowOf(app).nextStartedService)
        // The wake lock is held for 6 hours at most.
        val lock = ShadowPowerManager.getLatestWakeLock()
        ShadowSystemClock.advanceBy(Duration.ofHours(6))
        assertTrue(lock.isHeld)
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        // The lock outlives exactly 6 hours of clock time and is gone 1 ms later, so its timeout
        // is 6 hours.
        assertFalse(lock.isHeld)
    }

    @Test fun stepDetectorCountsEachEventAndWinsOverTheAccelerometer() {
        val accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER)
        val detector = addSensor(Sensor.TYPE_STEP_DETECTOR)
        startService()
        send(accelerometer, 0f, 0f, 12f)
        send(detector, 1f)
        send(detector, 1f)
        // The accelerometer reading of 12 added no step once a detector existed.
        assertEquals(2, call(module::getSteps))
        assertEquals(listOf("StepCounterUpdate" to 1, "StepCounterUpdate" to 2), events)
    }

    @Test fun accelerometerCountsARiseRearmedBelow10And300msApart() {
        val accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER)
        startService()
        // A magnitude of 11 stays below 11.5, so it only sets the previous level.
        send(accelerometer, 0f, 0f, 11f)
        send(accelerometer, 0f, 0f, 12f) // rise past 11.5: step 1
        Thread.sleep(301) // the service reads the wall clock
        send(accelerometer, 0f, 0f, 12f) // still above: not re-armed
        send(accelerometer, 0f, 0f, 9f)
        // The magnitude here is sqrt(0² + 3² + 12²) ≈ 12.37, so all three axes count, not just z.
        send(accelerometer, 0f, 3f, 12f) // re-armed and 301 ms later: step 2
        send(accelerometer, 0f, 0f, 9f)
        send(accelerometer, 0f, 0f, 12f) // within 300 ms of step 2
        assertEquals(listOf(1, 2), events.map { it.second })
    }

    /**
     * With no step detector and no accelerometer added, the service has nothing to listen to.
     */
    @Test fun withoutASensorTheServiceStopsItselfWithoutGoingForeground() {
        val service = shadowOf(startService().get())
        assertTrue(service.isStoppedBySelf)
        assertNull(service.lastForegroundNotification)
        assertEquals(false, call(module::isRunning))
    }

    @Test fun stopResolvesTheCountAndStopsOnlyARunningService() {
        val detector = addSensor(Sensor.TYPE_STEP_DETECTOR)
        val controller = startService()
        send(detector, 1f)
        assertEquals(1, call(module::stop))
        // Sends the stop intent to the same service instance with start id 2.
        val service = controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2).get()
        // The service removed itself as a sensor listener.
        assertFalse(sensors.hasListener(service))
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(false, call(module::isRunning))
        // The count stays readable, and a stop while idle sends nothing.
        assertEquals(1, call(module::getSteps))
        assertEquals(1, call(module::stop))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun sensorInfoReportsTheHardwareAndTheRunningServicesSource() {
        addSensor(Sensor.TYPE_ACCELEROMETER)
        val info = { (call(module::sensorInfo) as ReadableMap).toHashMap() }
        // Before any start, the source names the idle service even though an accelerometer exists.
        assertEquals(mapOf("stepDetector" to false, "accelerometer" to true, "source" to "service:idle"), info())
        startService()
        // Once running, the source is the sensor the service picked.
        assertEquals("accelerometer", info()["source"])
    }

    @Test fun apiKeyIsEmptyUntilSetThenTheLaterKeyWins() {
        assertEquals("", call(module::getApiKey))
        call { module.setApiKey("first", it) }
        call { module.setApiKey("second", it) }
        assertEquals("second", call(module::getApiKey))
        // The key persists in the private "ymmude_prefs" file under "api_key", so a later set
        // overwrites the earlier one.
        assertEquals("second", app.getSharedPreferences("ymmude_prefs", 0).getString("api_key", null))
    }
}
