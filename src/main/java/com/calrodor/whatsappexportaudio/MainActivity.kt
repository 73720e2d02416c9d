package com.calrodor.whatsappexportaudio

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Registers the splash screen on this activity before the RN root view is created.
    SplashScreenManager.registerOnActivity(this@MainActivity)
    // Passing null drops any saved instance state, so the activity is always created fresh rather
    // than restored.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this@MainActivity,
          true,
          object : DefaultReactActivityDelegate(
              this@MainActivity,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
              ) {}
      )
  }

  override fun invokeDefaultOnBackPressed() {
      // On Android R and below, back at the root sends the task to the background instead of
      // finishing the activity.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          // moveTaskToBack returns false when this activity is not the root of its task.
          if (!moveTaskToBack(false)) {
              // For non-root activities, use the default implementation to finish them.
              super.invokeDefaultOnBackPressed()
          }
          return
      }

      // Use the default back button implementation on Android S and above.
      super.invokeDefaultOnBackPressed()
  }
}
