package com.calrodor.whatsappexportaudio

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartTest {
  @Test
  fun mainActivityStartsFromMainApplication() {
    val activity = startMainActivity().get()
    assertEquals("main", activity.reactActivityDelegate.mainComponentName)
    val js = ReactNativeStandIn(activity.application, activity)
    assertEquals(setOf("AudioScannerModule", "BatchZipProcessorModule", "BatchUploadModule"), js.modules.keys)
  }
}
