/*
 * Checks BatchZipProcessorModule through ReactNativeStandIn: deprecated calls, the folder picker
 * and its rejections, kept URI permissions, and packing audios into zip batches with a manifest.
 * audio writes a file under the served temporary folder and builds the map JS would pass, with a
 * document URI inside the tree. The batching tests read the onBatchFileReady events and open each
 * zip to check its entries and manifest.
 */
package com.calrodor.whatsappexportaudio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONArray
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
class BatchZipProcessorModuleTest {
  @get:Rule val temp = TemporaryFolder()

  private val zips = "BatchZipProcessorModule"
  /**
   * A megabyte as a Double, because sizes arrive as JS numbers.
   */
  private val megabyte = 1024 * 1024.0

  /** The audio as JS passes it, for a file written under the served folder. */
  private fun audio(tree: Uri, id: String, path: String, sizeBytes: Double): JavaOnlyMap {
    // The text written here, audio followed by the id, is what the zip test reads back from the
    // entry.
    File(temp.root, path).apply { parentFile.mkdirs() }.writeText("audio $id")
    // The document id is the path prefixed with primary:, and the URI is built under the picked
    // tree.
    val uri = android.provider.DocumentsContract.buildDocumentUriUsingTree(tree, "primary:$path")
    return JavaOnlyMap.of("id", id, "filePath", uri.toString(), "fileName", File(path).name,
        "sizeBytes", sizeBytes, "fileModifiedAt", 1700000000000.0)
  }

  @Test
  fun oldCallsAreDeprecatedAndCloseDatabaseResolves() {
    val js = startWithJs()
    assertEquals("DEPRECATED", js.call(zips, "processQueuedAudios").code)
    assertEquals(Settled(true, true), js.call(zips, "closeDatabase"))
  }

  @Test
  fun pickFolderResolvesTheUriAndKeepsReadAndWriteAccess() {
    val js = startWithJs()
    val tree = serveFolder(temp.root)
    // Started rather than called: the promise settles only once answerPicker hands back the
    // result.
    val picked = js.start(zips, "pickFolder")
    js.answerPicker(Activity.RESULT_OK, Intent().setData(tree))

    assertEquals(tree.toString(), (picked.await().value as JavaOnlyMap).getString("uri"))
    val kept = js.context.contentResolver.persistedUriPermissions.single()
    // pickFolder keeps read and write access, while takePersistablePermission keeps read access
    // only.
    assertTrue(kept.uri == tree && kept.isReadPermission && kept.isWritePermission)
  }

  @Test
  fun pickerRejectsWhenCancelledWithoutUriOrWithoutActivity() {
    val js = startWithJs()
    val cancelled = js.start(zips, "pickFolder")
    // RESULT_CANCELED is expected to give CANCELLED; RESULT_OK with an Intent that has no data
    // gives NO_URI.
    js.answerPicker(Activity.RESULT_CANCELED, null)
    assertEquals("CANCELLED", cancelled.await().code)

    val noUri = js.start(zips, "pickFolder")
    js.answerPicker(Activity.RESULT_OK, Intent())
    assertEquals("NO_URI", noUri.await().code)

    // Once onHostDestroy drops the current activity, pickFolder rejects at once, so call can await
    // it directly.
    js.context.onHostDestroy()
    assertEquals("NO_ACTIVITY", js.call(zips, "pickFolder").code)
  }

  @Test
  fun takePersistablePermissionKeepsReadAccess() {
    val js = startWithJs()
    val tree = serveFolder(temp.root)

    assertEquals(Settled(true, true), js.call(zips, "takePersistablePermission", tree.toString()))
    val kept = js.context.contentResolver.persistedUriPermissions.single()
    assertTrue(kept.uri == tree && kept.isReadPermission && !kept.isWritePermission)
  }

  @Test
  fun audiosArePackedIntoBatchesWithinNineMegabytesWithTheirManifest() {
    val js = startWithJs()
    val tree = serveFolder(temp.root)
    // a and b total 8 MB; adding c's 3 MB would make 11 MB, over 9, so c opens a new batch. d
    // alone is 12 MB, above the limit, yet it still gets a batch of its own.
    val audios = listOf(audio(tree, "a", "2024/a.opus", 4 * megabyte), audio(tree, "b", "2024/b.opus", 4 * megabyte),
        audio(tree, "c", "2025/c.m4a", 3 * megabyte), audio(tree, "d", "2025/d.mp3", 12 * megabyte))

    js.call(zips, "processAudiosWithCallbacks", tree.toString(), JavaOnlyArray.from(audios))

    val ready = js.eventsNamed("onBatchFileReady")
    val entries = ready.map { batch -> ZipFile(batch.getString("filePath")).use { zip -> zip.entries().toList().map { it.name } } }
    assertEquals(setOf(listOf("a.opus", "b.opus", "manifest.json"), listOf("c.m4a", "manifest.json"),
        listOf("d.mp3", "manifest.json")), entries.toSet())
    // Every zip is expected in a folder named Downloads.
    ready.forEach { assertTrue(File(it.getString("filePath")!!).parentFile.name == "Downloads") }
    // onAudioProcessed reports a failed file in the next test, so none is expected here; there is
    // one completion event for each of the three batches.
    assertTrue(js.eventsNamed("onAudioProcessed").isEmpty())
    assertEquals(3, js.eventsNamed("onBatchProcessingCompleted").size)

    val first = ready.single { it.getDouble("fileCount") == 2.0 }
    ZipFile(first.getString("filePath")).use { zip ->
      assertEquals("audio a", zip.getInputStream(zip.getEntry("a.opus")).reader().readText())
      assertTrue(zip.getEntry("a.opus").let { it.compressedSize >= it.size }) // level 0: not compressed
      val manifest = JSONArray(zip.getInputStream(zip.getEntry("manifest.json")).reader().readText())
      val entry = manifest.getJSONObject(0)
      assertEquals(first.getString("batchId"), entry.getString("batchId"))
      // fileHash is expected to be empty, sizeBytes to be 4 MB as a long, and originalPath to be
      // the document URI that was passed in.
      assertEquals(listOf("a", "a.opus", audios[0].getString("filePath"), "", 4 * 1024 * 1024L, 1700000000000L),
          listOf(entry.getString("audioId"), entry.getString("fileName"), entry.getString("originalPath"),
              entry.getString("fileHash"), entry.getLong("sizeBytes"), entry.getLong("fileModifiedAt")))
      // Manifest entries follow the batch's file order, a then b.
      assertEquals("b", manifest.getJSONObject(1).getString("audioId"))
    }
  }

  @Test
  fun aRepeatedFileNameFailsOnlyThatFile() {
    val js = startWithJs()
    val tree = serveFolder(temp.root)
    // Both files are named PTT.opus in different folders, and zip entries use the file name alone.
    // So b is expected to fail while a stays in a one-file batch.
    val audios = listOf(audio(tree, "a", "2024/PTT.opus", 1000.0), audio(tree, "b", "2025/PTT.opus", 1000.0))

    js.call(zips, "processAudiosWithCallbacks", tree.toString(), JavaOnlyArray.from(audios))

    val failed = js.eventsNamed("onAudioProcessed").single()
    assertEquals("b", failed.getString("audioId"))
    assertFalse(failed.getBoolean("success"))
    assertEquals(listOf("a"), js.eventsNamed("onBatchProcessingCompleted").single().getArray("successfulAudioIds")!!.toArrayList())
    assertEquals(1.0, js.eventsNamed("onBatchFileReady").single().getDouble("fileCount"), 0.0)
  }
}
