// Stand-in for Expo's ReactActivityDelegateWrapper, which npm ships only as sources for Expo's
// Gradle plugin. It hands each public call of ReactActivity's on to the delegate it wraps.
package expo.modules

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.modules.core.PermissionListener

/**
 * Forwards each overridden ReactActivityDelegate call to the wrapped delegate, except
 * isFabricEnabled, which answers the constructor's flag; the superclass is built with a null
 * component name, so getMainComponentName has to come from the delegate.
 */
class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    private val isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, null) {
  override fun isFabricEnabled() = isNewArchitectureEnabled
  override fun getMainComponentName() = delegate.mainComponentName
  override fun getReactHost() = delegate.reactHost
  override fun getReactInstanceManager() = delegate.reactInstanceManager
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
  override fun onUserLeaveHint() = delegate.onUserLeaveHint()
  override fun onPause() = delegate.onPause()
  override fun onResume() = delegate.onResume()
  override fun onDestroy() = delegate.onDestroy()
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
      delegate.onActivityResult(requestCode, resultCode, data)
  override fun onKeyDown(keyCode: Int, event: KeyEvent?) = delegate.onKeyDown(keyCode, event)
  override fun onKeyUp(keyCode: Int, event: KeyEvent?) = delegate.onKeyUp(keyCode, event)
  override fun onKeyLongPress(keyCode: Int, event: KeyEvent?) = delegate.onKeyLongPress(keyCode, event)
  override fun onBackPressed() = delegate.onBackPressed()
  override fun onNewIntent(intent: Intent?) = delegate.onNewIntent(intent)
  override fun onWindowFocusChanged(hasFocus: Boolean) = delegate.onWindowFocusChanged(hasFocus)
  override fun onConfigurationChanged(newConfig: Configuration?) = delegate.onConfigurationChanged(newConfig)
  override fun requestPermissions(permissions: Array<String>?, requestCode: Int, listener: PermissionListener?) =
      delegate.requestPermissions(permissions, requestCode, listener)
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>?, grantResults: IntArray?) =
      delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
}
