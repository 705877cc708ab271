/*
 * Registers StepCounterModule with React Native so JS can reach the step tracker, adding no native
 * views.
 */
package com.cyvanor

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class StepCounterPackage : ReactPackage {
    /**
     * Each module built here replaces StepService's step callback with its own.
     */
    override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
        listOf(StepCounterModule(ctx))
    override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
