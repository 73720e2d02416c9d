/*
 * Checks that startMainActivity brings MainActivity to RESUMED under MainApplication, with the
 * three app modules visible through ReactNativeStandIn. It also checks the default back action at
 * the task root, on R and on S or later.
 */
package com.calrodor.whatsappexportaudio

import android.os.Build
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartTest {
  @Test
  fun mainActivityStartsFromMainApplicationWithTheModules() {
    val activity = startMainActivity().get()
    assertTrue(activity.application is MainApplication)
    assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
    assertEquals("main", activity.reactActivityDelegate.mainComponentName)
    val js = ReactNativeStandIn(activity)
    assertEquals(setOf("AudioScannerModule", "BatchZipProcessorModule", "BatchUploadModule"), js.modules.keys)
  }

  @Test
  fun backAtTheRootMovesTheTaskBackOnRAndFinishesOnS() {
    val onR = startMainActivity().get()
    // SDK_INT is set to R only for this call; the finally block restores VANILLA_ICE_CREAM so the
    // rest of the process sees that level even if the call throws.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      onR.invokeDefaultOnBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
    }
    // On R the task moves back and the activity keeps running; the second activity runs at the
    // restored level and finishes instead.
    assertTrue(shadowOf(onR).isTaskMovedToBack)
    assertFalse(onR.isFinishing)

    val onS = startMainActivity().get()
    onS.invokeDefaultOnBackPressed()
    assertFalse(shadowOf(onS).isTaskMovedToBack)
    assertTrue(onS.isFinishing)
  }
}
