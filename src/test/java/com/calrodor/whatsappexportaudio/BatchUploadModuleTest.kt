/*
 * Checks BatchUploadModule and BatchUploadWorker against a loopback BackendStandIn. It covers a
 * successful upload, completion events and work status, retries on backend or storage errors,
 * cancellation and re-enqueueing, and work that lacks its input. withBackend sets the base URL
 * property before the app starts and closes the server afterwards. Uploads run as WorkManager
 * work, so the tests wait by running the main looper until events or WorkInfo show the expected
 * state.
 */
package com.calrodor.whatsappexportaudio

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import backend.BackendStandIn
import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import java.util.UUID
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class BatchUploadModuleTest {
  @get:Rule val temp = TemporaryFolder()

  private val uploads = "BatchUploadModule"

  /**
   * 200 000 random bytes, the same fileSize that enqueue reports.
   */
  private fun zip() = temp.newFile().apply { writeBytes(Random.nextBytes(200_000)) }

  /**
   * Storage defaults to a new folder; passing a file instead makes every store fail.
   */
  private fun withBackend(storage: File = temp.newFolder(), test: (BackendStandIn, ReactNativeStandIn) -> Unit) =
      BackendStandIn(storage).use { backend ->
        System.setProperty("audioSelling.baseUrl", backend.baseUrl)
        test(backend, startWithJs())
      }

  /**
   * Enqueues for user u1 with a fileSize of 200 000 and returns the workId from the resolved map.
   */
  private fun ReactNativeStandIn.enqueue(batchId: String, path: String, numberOfFiles: Int = 2) =
      (call(uploads, "enqueueUpload", batchId, "u1", path, 200_000.0, numberOfFiles).value as JavaOnlyMap)
          .getString("workId")!!

  private fun ReactNativeStandIn.workInfo(workId: String) =
      WorkManager.getInstance(context).getWorkInfoById(UUID.fromString(workId)).get()!!

  /**
   * A retry shows as one finished run attempt with the work back in ENQUEUED.
   */
  private fun ReactNativeStandIn.awaitRetry(workId: String) =
      awaitUntil { workInfo(workId).let { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED } }

  @Test
  fun enqueueUploadPutsTheZipThroughThePresignedUrl() = withBackend { backend, js ->
    val zip = zip()
    val workId = js.enqueue("batch-1", zip.path)

    assertTrue(js.uploadCompleted("batch-1").getBoolean("success"))
    assertTrue(js.eventsNamed("onBatchUploadProgress").isNotEmpty())
    assertArrayEquals(zip.readBytes(), backend.stored("batches/u1/batch-1.zip").readBytes())
    assertEquals("SUCCEEDED", (js.call(uploads, "getWorkStatus", workId).value as JavaOnlyMap).getString("state"))
  }

  @Test
  fun statusOfAFailedUploadCarriesItsErrorAndAnInvalidIdRejects() = withBackend { _, js ->
    val missing = File(temp.root, "gone.zip").path
    val workId = js.enqueue("batch-1", missing)

    val completed = js.uploadCompleted("batch-1")
    assertFalse(completed.getBoolean("success"))
    // The completion event and the work status are both expected to carry the exact message naming
    // the missing path.
    assertEquals("File not found: $missing", completed.getString("error"))
    val status = js.call(uploads, "getWorkStatus", workId).value as JavaOnlyMap
    assertEquals(listOf("FAILED", "File not found: $missing"), listOf(status.getString("state"), status.getString("error")))
    // A workId that does not parse as a UUID rejects with INVALID_WORK_ID instead of resolving a
    // status.
    assertEquals("INVALID_WORK_ID", js.call(uploads, "getWorkStatus", "not-a-uuid").code)
  }

  @Test
  fun aBackendErrorRetriesAndCancellingTheUploadStopsIt() = withBackend { _, js ->
    // The backend refuses a batch of no files.
    val workId = js.enqueue("batch-1", zip().path, numberOfFiles = 0)
    js.awaitRetry(workId)

    assertEquals(true, js.call(uploads, "cancelUpload", "batch-1").value)
    js.awaitUntil { js.workInfo(workId).state == WorkInfo.State.CANCELLED }
    // A second cancel of the same batch is expected to resolve false.
    assertEquals(false, js.call(uploads, "cancelUpload", "batch-1").value)

    // Enqueued again, the batch gets a new upload, which it keeps when enqueued once more meanwhile.
    val again = js.enqueue("batch-1", zip().path, numberOfFiles = 0)
    js.awaitRetry(again)
    // The same workId comes back, so no second upload starts for the batch.
    assertEquals(again, js.enqueue("batch-1", zip().path, numberOfFiles = 0))
  }

  @Test
  fun aFailedPutRetries() = withBackend(storage = temp.newFile()) { _, js ->
    // The storage is a file, not a folder, so the stand-in can't store the upload.
    js.awaitRetry(js.enqueue("batch-1", zip().path))
  }

  @Test
  fun workWithoutItsInputFails() {
    val js = startWithJs()
    // Enqueued straight through WorkManager, not through the module, so the worker runs with empty
    // input data.
    val request = OneTimeWorkRequest.from(BatchUploadWorker::class.java)
    WorkManager.getInstance(js.context).enqueue(request)

    // isFinished is true for succeeded, failed and cancelled, so the state is checked separately
    // below.
    js.awaitUntil { js.workInfo(request.id.toString()).state.isFinished }
    val info = js.workInfo(request.id.toString())
    assertEquals(WorkInfo.State.FAILED, info.state)
    assertEquals("Missing batchId", info.outputData.getString("error"))
  }
}
