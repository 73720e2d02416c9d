// Plays React Native's part on the JVM, where its JS engine, bridge and native maps can't load:
// a React context whose event emitter prints each event, the app's own modules taken from the
// package that MainApplication's host lists, and calls made to them as JS would make them. It also
// plays what Robolectric lacks of a device: an online network and the folder picker's provider.
package com.calrodor.whatsappexportaudio

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.facebook.jni.HybridData
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.MessageQueueThread
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.runtime.hermes.HermesInstance
import com.facebook.soloader.NativeLoaderToSoLoaderDelegate
import com.facebook.soloader.SoLoader
import com.facebook.soloader.nativeloader.NativeLoader
import documents.FolderDocumentsProvider
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

/** Arguments makes native maps; JS would receive their contents, as these Java-only ones hold them. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
  }
}

/** Hermes is a native library; its JS runtime is never started here. */
@Implements(HermesInstance::class)
class ShadowHermesInstance {
  companion object {
    @JvmStatic @Implementation fun initHybrid(config: Any?, allocInOldGenBeforeTTI: Boolean) = HybridData()
  }
}

/**
 * Android's ContentResolver queries a provider through the form with a Bundle, the only one a
 * DocumentsProvider answers; Robolectric's calls the older form, so it is handed on here.
 */
@Implements(DocumentsProvider::class)
class ShadowDocumentsProvider {
  @RealObject lateinit var real: DocumentsProvider

  @Implementation
  fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
      real.query(uri, projection, null as Bundle?, null)
}

/** What a promise settled to: resolve's value, or reject's code and message. */
data class Settled(val resolved: Boolean, val value: Any?, val code: String? = null, val message: String? = null)

/** Starts the app as Android does: MainApplication from the manifest, then MainActivity resumed. */
fun startMainActivity(): ActivityController<MainActivity> {
  // Stand in for the native libraries and the feature-flag JNI that MainApplication.onCreate loads.
  SoLoader.setInTestMode()
  NativeLoader.initIfUninitialized(NativeLoaderToSoLoaderDelegate())
  ReactNativeFeatureFlagsForTests.setUp()
  return Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
}

/** Starts the app, then plays React Native's part in it, with MainActivity as the current activity. */
fun startWithJs() = ReactNativeStandIn(startMainActivity().get())

/** Serves folder as the external storage provider would, and returns the tree URI a picker gives for it. */
fun serveFolder(folder: File): Uri {
  FolderDocumentsProvider.folder = folder
  val info = ProviderInfo().apply {
    authority = FolderDocumentsProvider.AUTHORITY
    name = FolderDocumentsProvider::class.java.name
    packageName = "com.android.externalstorage"
    exported = true
    grantUriPermissions = true
    readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
    writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
  }
  Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(info)
  val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
  packageManager.addOrUpdateProvider(info)
  packageManager.addIntentFilterForProvider(ComponentName(info.packageName, info.name), IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
  return DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, FolderDocumentsProvider.ROOT_ID)
}

class ReactNativeStandIn(val activity: Activity) {
  private val app = activity.application
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()
  val context = BridgeReactContext(app)
  val modules: Map<String, NativeModule>

  init {
    // A connected, validated network, as on a device online; then WorkManager starts through the
    // manifest's startup provider, as Android starts the app.
    val connectivityManager = app.getSystemService(ConnectivityManager::class.java)!!
    val connectivity = shadowOf(connectivityManager)
    connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    connectivity.setNetworkCapabilities(connectivityManager.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also {
          shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
          shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
    // Each start is a new process on Android; here what an earlier start initialized is dropped.
    ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
    ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
    ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
    Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    val mainQueue = proxy(MessageQueueThread::class.java) { name, args ->
      when (name) {
        "runOnQueue" -> Handler(Looper.getMainLooper()).post(args[0] as Runnable)
        "isOnThread" -> Looper.getMainLooper().isCurrentThread
        else -> null
      }
    }
    val queues = proxy(ReactQueueConfiguration::class.java) { name, _ -> if (name == "destroy") null else mainQueue }
    context.initializeWithInstance(proxy(CatalystInstance::class.java) { name, args ->
      when (name) {
        "getReactQueueConfiguration" -> queues
        "getJSModule" -> proxy(args[0] as Class<*>) { _, event ->
          println("event ${event[0]} ${event[1]}")
          events.add(event[0] as String to event[1])
        }
        else -> null
      }
    })
    context.onHostResume(activity)
    val host = (app as MainApplication).reactNativeHost
    @Suppress("UNCHECKED_CAST")
    val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
        .apply { isAccessible = true }.invoke(host) as List<ReactPackage>
    modules = packages.filterIsInstance<AudioExportPackage>()
        .flatMap { it.createNativeModules(context) }.associateBy { it.name }
  }

  /** A call whose promise has not settled yet. */
  inner class Pending(private val label: String) {
    @Volatile var settled: Settled? = null

    fun await(): Settled {
      awaitUntil { settled != null }
      println("$label -> $settled")
      return settled!!
    }
  }

  /** Calls module.method(args) as JS would, without waiting for its promise. */
  fun start(module: String, method: String, vararg args: Any?): Pending {
    val target = modules.getValue(module)
    val pending = Pending("$module.$method")
    val promise = proxy(Promise::class.java) { name, values ->
      pending.settled = if (name == "resolve") Settled(true, values[0])
          else Settled(false, null, values.getOrNull(0) as? String, values.getOrNull(1) as? String)
    }
    target.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
        .invoke(target, *args, promise)
    return pending
  }

  /** Calls module.method(args) as JS would, and waits for its promise to settle. */
  fun call(module: String, method: String, vararg args: Any?) = start(module, method, *args).await()

  /** Answers the folder picker that the activity started, as React Native hands the result on. */
  fun answerPicker(resultCode: Int, data: Intent?) {
    val request = shadowOf(activity).nextStartedActivityForResult
    check(request.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE)
    context.onActivityResult(activity, request.requestCode, resultCode, data)
  }

  /** Runs the main looper, where promises settle and LiveData reports, until condition holds. */
  fun awaitUntil(timeoutMs: Long = 60_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "Timed out" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
  }

  fun eventsNamed(name: String) = events.filter { it.first == name }.map { it.second as JavaOnlyMap }

  /** The files of every onFilesDiscovered event, in the order they came. */
  fun discoveredFiles() = eventsNamed("onFilesDiscovered").map { it.getArray("files")!! }
      .flatMap { files -> (0 until files.size()).map { files.getMap(it)!! } }

  /** Waits for the onBatchUploadCompleted event of batchId, and returns it. */
  fun uploadCompleted(batchId: String): JavaOnlyMap {
    awaitUntil { eventsNamed("onBatchUploadCompleted").any { it.getString("batchId") == batchId } }
    return eventsNamed("onBatchUploadCompleted").single { it.getString("batchId") == batchId }
  }

  @Suppress("UNCHECKED_CAST")
  private fun <T> proxy(type: Class<T>, handler: (String, Array<Any?>) -> Any?): T =
      Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        handler(method.name, args ?: emptyArray())
      } as T
}
