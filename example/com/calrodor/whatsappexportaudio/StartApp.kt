/*
 * Runs the whole app flow once, printing each result rather than asserting it. It starts
 * MainActivity under ReactNativeStandIn, picks and scans the folder, and packs the discovered
 * audio into zip batches. It then uploads each batch to a loopback BackendStandIn. Each step feeds
 * the next: the picked tree URI goes to every folder call, the onFilesDiscovered files become the
 * audio maps, and the onBatchFileReady events drive enqueueUpload.
 */
package com.calrodor.whatsappexportaudio

import android.app.Activity
import android.content.Intent
import backend.BackendStandIn
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/**
 * The start command (see README): starts the app under Robolectric, then plays the JS app's part
 * on the folder given as -Dfolder, uploading to the backend stand-in as -DuserId.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartApp {
  @Test
  fun start() {
    // requireNotNull stops at once with the usage hint when -Dfolder is missing; userId falls back
    // to user-1 when -DuserId is absent.
    val folder = File(requireNotNull(System.getProperty("folder")) { "Give the folder: -Dfolder=PATH" })
    val userId = System.getProperty("userId", "user-1")
    val js = startWithJs()
    val activity = js.activity as MainActivity
    println("MainActivity is ${activity.lifecycle.currentState}")
    println("Modules as JS looks them up: ${js.modules.keys}")
    val zips = "BatchZipProcessorModule"
    js.call(zips, "closeDatabase")

    // The folder jobs.
    val treeUri = serveFolder(folder)
    // pickFolder is started rather than called, because its promise settles only after
    // answerPicker delivers the picker's result; awaiting it first would run until the timeout.
    val picked = js.start(zips, "pickFolder")
    js.answerPicker(Activity.RESULT_OK, Intent().setData(treeUri))
    val directory = (picked.await().value as JavaOnlyMap).getString("uri")!!
    js.call(zips, "takePersistablePermission", directory)
    js.call("AudioScannerModule", "scanDirectory", directory, 50)
    val files = js.discoveredFiles()
    // Only the first scanned folder is passed as processed, so the second scan covers the
    // remaining folders.
    val firstFolder = js.eventsNamed("onFolderScanned").first().getString("folderPath")
    js.call("AudioScannerModule", "scanDirectoryWithProcessedFolders", directory, 50, JavaOnlyArray.of(firstFolder))
    // Ids count from 1 in discovery order, so the third file becomes audio-3; size and
    // lastModified are read as doubles, the way JS numbers arrive.
    val audios = files.mapIndexed { index, file ->
      JavaOnlyMap.of("id", "audio-${index + 1}", "filePath", file.getString("uri"), "fileName", file.getString("name"),
          "sizeBytes", file.getDouble("size"), "fileModifiedAt", file.getDouble("lastModified"))
    }
    js.call(zips, "processAudiosWithCallbacks", directory, JavaOnlyArray.from(audios))
    val batches = js.eventsNamed("onBatchFileReady")
    for (batch in batches) {
      ZipFile(batch.getString("filePath")).use { zip ->
        println("zip ${batch.getString("filePath")}: ${zip.entries().toList().map { it.name }}")
        println(zip.getInputStream(zip.getEntry("manifest.json")).reader().readText())
      }
    }
    js.call(zips, "processQueuedAudios")

    // The upload jobs, against the backend stand-in.
    BackendStandIn(Files.createTempDirectory("backend").toFile()).use { backend ->
      System.setProperty("audioSelling.baseUrl", backend.baseUrl)
      for (batch in batches) {
        val batchId = batch.getString("batchId")!!
        val zip = File(batch.getString("filePath")!!)
        val upload = js.call("BatchUploadModule", "enqueueUpload", batchId, userId, zip.path,
            batch.getDouble("fileSize"), batch.getInt("fileCount")).value as JavaOnlyMap
        // uploadCompleted runs the main looper until this batch's onBatchUploadCompleted arrives,
        // so the batches upload one after another.
        js.uploadCompleted(batchId)
        js.call("BatchUploadModule", "getWorkStatus", upload.getString("workId"))
        val stored = backend.stored("batches/$userId/$batchId.zip")
        // Compares the stored bytes with the local zip, byte for byte.
        println("stored $stored, ${stored.length()} bytes, equal to the zip: ${stored.readBytes().contentEquals(zip.readBytes())}")
      }
      // Cancels the first batch after its upload has completed, and prints whatever the promise
      // settles to.
      batches.firstOrNull()?.let { js.call("BatchUploadModule", "cancelUpload", it.getString("batchId")) }
    }
  }
}
