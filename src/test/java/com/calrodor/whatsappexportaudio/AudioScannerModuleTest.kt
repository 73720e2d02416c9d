/*
 * Checks AudioScannerModule's scan of a temporary folder served as a document tree through
 * ReactNativeStandIn. Each test writes files, calls the scan as JS would, and reads the emitted
 * events: scan start, each folder scanned, batches of discovered files, and completion.
 */
package com.calrodor.whatsappexportaudio

import com.facebook.react.bridge.JavaOnlyArray
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AudioScannerModuleTest {
  @get:Rule val temp = TemporaryFolder()

  /**
   * Writes each relative path as a file whose text is its own path, creating parent folders first,
   * and returns the root.
   */
  private fun folder(vararg files: String): File =
      temp.root.also { root -> files.forEach { File(root, it).apply { parentFile.mkdirs() }.writeText(it) } }

  private fun discovered(js: ReactNativeStandIn) = js.discoveredFiles().map { it.getString("name") }.toSet()

  @Test
  fun scanReportsTheAudioOfTheFoldersBelowTheRoot() {
    val js = startWithJs()
    // Of these nine files, five are expected. The root's file, the .txt, the .aac and the
    // extensionless file are left out. The extension matches regardless of case, and deep/c.mp3
    // counts toward its top folder, which gives 3 and 2 files.
    val tree = serveFolder(folder("root.opus", "2024/a.opus", "2024/b.M4A", "2024/notes.txt",
        "2024/deep/c.mp3", "2025/d.wav", "2025/e.ogg", "2025/f.aac", "2025/noext"))

    assertEquals(true, js.call("AudioScannerModule", "scanDirectory", tree.toString(), 200).value)

    assertEquals(listOf("onScanStarted", "onScanCompleted"), listOf(js.events.first().first, js.events.last().first))
    assertEquals(2.0, js.eventsNamed("onScanStarted").single().getDouble("totalFolders"), 0.0)
    assertEquals(setOf("a.opus", "b.M4A", "c.mp3", "d.wav", "e.ogg"), discovered(js))
    assertEquals(listOf(3.0, 2.0), js.eventsNamed("onFolderScanned").sortedBy { it.getString("folderPath") }
        .map { it.getDouble("filesFound") })
    val completed = js.eventsNamed("onScanCompleted").single()
    assertEquals(2.0, completed.getDouble("foldersScanned"), 0.0)
    assertEquals(5.0, completed.getDouble("filesDiscovered"), 0.0)
  }

  @Test
  fun aFolderGivenAsAPathAndNotAsATreeUriRejects() {
    val js = startWithJs()
    serveFolder(folder("2024/a.opus"))

    // The plain filesystem path of the same folder is passed instead of the tree URI.
    assertEquals("SCAN_ERROR", js.call("AudioScannerModule", "scanDirectory", temp.root.path, 200).code)
  }

  @Test
  fun rescanSkipsTheProcessedFolders() {
    val js = startWithJs()
    val tree = serveFolder(folder("2024/a.opus", "2025/b.opus", "2026/c.opus"))
    js.call("AudioScannerModule", "scanDirectory", tree.toString(), 200)
    // Every scanned folder except the one whose path ends 2025 is marked processed, so the rescan
    // should see one folder holding b.opus.
    val processed = js.eventsNamed("onFolderScanned").map { it.getString("folderPath") }
        .filter { !it!!.endsWith("2025") }
    // Cleared so that the assertions below see only the rescan's events.
    js.events.clear()

    js.call("AudioScannerModule", "scanDirectoryWithProcessedFolders", tree.toString(), 200, JavaOnlyArray.from(processed))

    assertEquals(setOf("b.opus"), discovered(js))
    assertEquals(1.0, js.eventsNamed("onScanStarted").single().getDouble("totalFolders"), 0.0)
  }

  @Test
  fun filesDiscoveredFlushesOnceBatchSizeIsReached() {
    val js = startWithJs()
    val tree = serveFolder(folder("1/a.opus", "2/b.opus", "3/c.opus"))

    // A batch size of 2 over three files should emit one event of 2 as soon as it is reached, then
    // flush the last file as an event of 1.
    js.call("AudioScannerModule", "scanDirectory", tree.toString(), 2)

    assertEquals(listOf(2.0, 1.0), js.eventsNamed("onFilesDiscovered").map { it.getDouble("count") })
  }
}
