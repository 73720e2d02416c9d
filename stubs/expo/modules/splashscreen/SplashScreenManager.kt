// Stand-in for Expo's SplashScreenManager, which npm ships only as sources for Expo's Gradle
// plugin. It shows no splash screen: it only lets MainActivity's call run.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}
