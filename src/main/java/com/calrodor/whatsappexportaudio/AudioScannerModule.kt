/*
 * Walks a Storage Access Framework document tree on a background coroutine and reports the audio
 * files it finds to JavaScript through device events, settling the promise only once the whole
 * walk ends. scanDirectory forwards to scanDirectoryWithProcessedFolders, which calls
 * scanDirectoryRecursive. That method takes the root's direct subfolders from getFoldersToScan,
 * drops those already processed, and walks each remaining subfolder's subtree with
 * scanFolderRecursive, at most five at once. Events go out as onScanStarted, then onFolderScanned
 * and batched onFilesDiscovered per folder, then a last onFilesDiscovered for leftovers, then
 * onScanCompleted. All scans share one coroutine scope, which is cancelled when the React instance
 * is destroyed.
 */
package com.calrodor.whatsappexportaudio

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore

class AudioScannerModule(private val reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext) {
    
    /**
     * With a SupervisorJob, a failing scan coroutine does not cancel the scope or other scans
     * running in it, and every scan starts on the IO dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    companion object {
        const val TAG = "AudioScanner"
        const val DEFAULT_BATCH_SIZE = 200
        // Matched against the lowercased text after a file name's last dot, so "Note.OPUS" matches
        // and a name with no dot yields "" and never matches.
        val AUDIO_EXTENSIONS = setOf("opus", "ogg", "m4a", "mp3", "wav")
    }
    
    /**
     * JavaScript looks the module up by this string, so changing it breaks every call from the JS
     * side.
     */
    override fun getName(): String = "AudioScannerModule"
    
    /**
     * Scan a directory for audio files recursively
     * @param directoryUriString SAF URI of the directory to scan
     * @param batchSize Number of files to process in each batch
     * @param promise Promise for async result
     */
    @ReactMethod
    fun scanDirectory(directoryUriString: String, batchSize: Int, promise: Promise) {
        // A null processed array leaves the skip set empty, so every subfolder of the root is
        // scanned.
        scanDirectoryWithProcessedFolders(directoryUriString, batchSize, null, promise)
    }
    
    /**
     * Scan a directory for audio files recursively, skipping already-processed folders
     * @param directoryUriString SAF URI of the directory to scan
     * @param batchSize Number of files to process in each batch
     * @param processedFoldersArray Array of folder URIs that have already been processed
     * @param promise Promise for async result
     */
    @ReactMethod
    fun scanDirectoryWithProcessedFolders(
        directoryUriString: String, 
        batchSize: Int, 
        processedFoldersArray: ReadableArray?, 
        promise: Promise
    ) {
        // The call returns at once, and the promise is settled later from this coroutine, so
        // results reach JS only through the emitted events.
        scope.launch {
            try {
                val directoryUri = Uri.parse(directoryUriString)
                Log.d(TAG, "Starting scan of directory: $directoryUriString")
                
                // Convert processed folders array to set for fast lookup
                val processedFoldersSet = mutableSetOf<String>()
                processedFoldersArray?.let { array ->
                    for (i in 0 until array.size()) {
                        // Null entries are dropped and duplicates collapse in the set, so the
                        // count logged below is of distinct URIs.
                        array.getString(i)?.let { processedFoldersSet.add(it) }
                    }
                }
                Log.d(TAG, "Skipping ${processedFoldersSet.size} already-processed folders")
                
                val startTime = System.currentTimeMillis()
                // Per-folder errors are caught inside this call. A failure to list the root's
                // folders, and exceptions raised outside those catches, reach the reject below.
                val scanResult = scanDirectoryRecursive(directoryUri, batchSize, processedFoldersSet)
                // Wall-clock milliseconds covering folder listing, every folder scan and all batch
                // events sent during the scan.
                val duration = System.currentTimeMillis() - startTime
                
                Log.d(TAG, "Scan completed in ${duration}ms")
                Log.d(TAG, "Folders: ${scanResult.foldersScanned}, Files: ${scanResult.filesDiscovered}")
                
                // Emit scan completed event
                sendEvent("onScanCompleted", createScanCompletedPayload(scanResult, duration))
                
                // Return success on main thread
                withContext(Dispatchers.Main) {
                    // The promise carries only true, and the discovered files themselves travel in
                    // the onFilesDiscovered events.
                    promise.resolve(true)
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "Error scanning directory", e)
                withContext(Dispatchers.Main) {
                    // Events already emitted before the failure stay delivered, so JS may hold a
                    // partial file list when this rejects.
                    promise.reject("SCAN_ERROR", e.message, e)
                }
            }
        }
    }
    
    private suspend fun scanDirectoryRecursive(
        rootUri: Uri, 
        batchSize: Int, 
        processedFolders: Set<String>
    ): ScanStats = withContext(Dispatchers.IO) {
        // One stats object is shared by all parallel folder tasks, so its fields are changed only
        // inside synchronized(stats).
        val stats = ScanStats()
        val contentResolver = reactContext.contentResolver
        
        // Get all folders to scan first
        val foldersToScan = getFoldersToScan(rootUri, contentResolver)
        
        // Normalize processed folders for comparison
        val normalizedProcessedFolders = processedFolders.map { it.trim() }.toSet()
        // Only the stored strings are trimmed, and matching below is exact string equality against
        // Uri.toString(), so a processed entry must match the built document URI character for
        // character, encoding included.
        Log.d(TAG, "Processed folders count: ${normalizedProcessedFolders.size}")
        if (normalizedProcessedFolders.isNotEmpty()) {
            Log.d(TAG, "Sample processed folders: ${normalizedProcessedFolders.take(3)}")
        }
        
        // Filter out already-processed folders
        val foldersToProcess = foldersToScan.filter { folderUri ->
            val folderUriString = folderUri.toString()
            // Folders are matched by URI string only, so a folder saved under a differently
            // encoded or differently rooted URI is scanned again.
            val isProcessed = normalizedProcessedFolders.contains(folderUriString)
            if (isProcessed) {
                Log.d(TAG, "Skipping already-processed folder: $folderUriString")
            }
            !isProcessed
        }
        
        // Skipped counts only subfolders whose URI matched an entry, not how many entries were
        // supplied.
        Log.d(TAG, "Total folders: ${foldersToScan.size}, After filtering: ${foldersToProcess.size}, Skipped: ${foldersToScan.size - foldersToProcess.size}")
        if (foldersToScan.isNotEmpty()) {
            Log.d(TAG, "Sample folder URI: ${foldersToScan[0]}")
        }
        
        // totalFolders is the count after filtering, so skipped folders never count toward
        // progress totals.
        stats.totalFolders = foldersToProcess.size
        
        Log.d(TAG, "Found ${foldersToProcess.size} folders to scan")
        
        // Send scan started event
        withContext(Dispatchers.Main) {
            // Sent before any folder task starts, so JS knows the total before the first
            // onFolderScanned arrives.
            sendEvent("onScanStarted", createScanStartedPayload(foldersToProcess.size))
        }
        
        // Each finishing task gets a distinct number from 1 to n here, which becomes its
        // foldersScanned value in events.
        val foldersScanned = AtomicInteger(0)
        
        // Thread-safe batch accumulator
        val batchLock = Any()
        // Shared by all folder tasks and read or changed only while holding batchLock.
        val batchAccumulator = mutableListOf<DiscoveredFile>()
        
        // Scan folders in parallel with concurrency limit
        val semaphore = Semaphore(5)
        // All tasks are created at once and inherit the IO dispatcher, and the semaphore below
        // keeps at most five scanning at the same time.
        val jobs = foldersToProcess.map { folderUri ->
            async {
                // Acquired before the try, so the finally releases a permit only after one was
                // really taken.
                semaphore.acquire()
                try {
                    val discoveredFiles = scanFolderRecursive(folderUri, contentResolver)
                    val scannedCount = foldersScanned.incrementAndGet()
                    // Tasks run in parallel, so the shared stats are updated under a lock
                    synchronized(stats) {
                        // Tasks can reach this lock out of counter order, and maxOf keeps the
                        // value from going back: a task numbered 7 may write before a task
                        // numbered 6, and the field stays 7.
                        stats.foldersScanned = maxOf(stats.foldersScanned, scannedCount)
                        stats.filesDiscovered += discoveredFiles.size
                    }
                    
                    // Send folder scanned event
                    withContext(Dispatchers.Main) {
                        // Carries the folder URI, its own file count, this task's completion
                        // number and the filtered total.
                        sendEvent("onFolderScanned", createFolderScannedPayload(
                            folderUri.toString(),
                            discoveredFiles.size,
                            scannedCount,
                            foldersToProcess.size
                        ))
                    }
                    
                    // Accumulate files thread-safely
                    synchronized(batchLock) {
                        batchAccumulator.addAll(discoveredFiles)
                        // The check runs after a whole folder's files are added, so a batch can
                        // exceed batchSize: with batchSize 200, 150 waiting plus a folder of 120
                        // sends one batch of 270. With batchSize 0 or less the check always
                        // passes, so every folder sends a batch, even an empty one.
                        if (batchAccumulator.size >= batchSize) {
                            // A copy is taken under the lock and sent after it is released, since
                            // a suspending call may not sit inside a synchronized block.
                            val batchToSend = batchAccumulator.toList()
                            batchAccumulator.clear()
                            batchToSend
                        } else null
                    }?.let { batch ->
                        withContext(Dispatchers.Main) {
                            sendEvent("onFilesDiscovered", createFilesDiscoveredPayload(batch))
                        }
                    }
                    
                    // Log progress every 10 folders
                    if (scannedCount % 10 == 0) {
                        Log.d(TAG, "Progress: ${scannedCount}/${foldersToProcess.size} folders, ${stats.filesDiscovered} files")
                    }
                    
                } catch (e: Exception) {
                    // Catches failures in this task's body, such as event emission, so one folder
                    // does not fail the awaitAll below. A task that fails before the increment is
                    // not counted.
                    Log.e(TAG, "Error scanning folder $folderUri", e)
                } finally {
                    // Releasing the permit lets the next waiting folder task start scanning.
                    semaphore.release()
                }
            }
        }
        
        // Wait for all parallel scans to complete
        jobs.awaitAll()
        
        // Send remaining accumulated files
        synchronized(batchLock) {
            // Flushes whatever stayed below the threshold: folders of 120 and 50 files with
            // batchSize 200 never trigger a batch above, so this sends all 170.
            if (batchAccumulator.isNotEmpty()) {
                val finalBatch = batchAccumulator.toList()
                batchAccumulator.clear()
                finalBatch
            } else null
        }?.let { batch ->
            withContext(Dispatchers.Main) {
                sendEvent("onFilesDiscovered", createFilesDiscoveredPayload(batch))
            }
        }
        
        stats
    }
    
    /**
     * Returns only the tree root's direct children that are directories, as tree-based document
     * URIs. Files sitting directly in the root are not queued, so they are never reported.
     */
    private fun getFoldersToScan(rootUri: Uri, contentResolver: ContentResolver): List<Uri> {
        val folders = mutableListOf<Uri>()
        
        try {
            // Throws for a URI that is not a tree URI. The catch below logs it and throws it on, so
            // the scan rejects.
            val rootDocId = DocumentsContract.getTreeDocumentId(rootUri)
            // Tree URI plus root document ID give the URI that lists the root's children.
            val childUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri, rootDocId)
            
            // Rows come back sorted by display name, and a null cursor leaves the list empty, so
            // the scan then finds no folders.
            contentResolver.query(
                childUri,
                arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME
                ),
                null, null,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME + " ASC"
            )?.use { cursor ->
                val docIdColumnIndex = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                val mimeTypeColumnIndex = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE)
                
                while (cursor.moveToNext()) {
                    val docId = cursor.getString(docIdColumnIndex)
                    val mimeType = cursor.getString(mimeTypeColumnIndex)
                    
                    if (DocumentsContract.Document.MIME_TYPE_DIR == mimeType) {
                        // Building the child on the tree URI keeps it under the access grant of
                        // the picked tree.
                        val folderUri = DocumentsContract.buildDocumentUriUsingTree(rootUri, docId)
                        folders.add(folderUri)
                    }
                }
            }
            
            // Sort folders by numeric value in the document ID
            folders.sortBy { uri ->
                val docId = DocumentsContract.getDocumentId(uri)
                // Sorts by the text after the last colon parsed as an integer: an ID ending in
                // ":12" sorts before one ending in ":30". Non-numeric endings get Int.MAX_VALUE
                // and, as sortBy is stable, stay in display-name order after all numeric ones.
                val numPart = docId.split(":").lastOrNull() ?: ""
                numPart.toIntOrNull() ?: Int.MAX_VALUE
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error getting folders to scan", e)
            // Rethrown so a bad root reaches the reject in scanDirectoryWithProcessedFolders
            // instead of yielding an empty scan.
            throw e
        }
        
        return folders
    }
    
    /**
     * Breadth-first walk of one subfolder's subtree that collects audio files. The list acts as a
     * FIFO queue, a visited set of URI strings stops any folder being listed twice, and errors are
     * caught per folder, so one unreadable folder does not lose the files found elsewhere.
     */
    private fun scanFolderRecursive(folderUri: Uri, contentResolver: ContentResolver): List<DiscoveredFile> {
        val discoveredFiles = mutableListOf<DiscoveredFile>()
        val foldersToProcess = mutableListOf<Uri>()
        val processedFolders = mutableSetOf<String>()
        foldersToProcess.add(folderUri)
        
        while (foldersToProcess.isNotEmpty()) {
            // Taking from the front makes the walk breadth-first: a folder's subfolders are listed
            // only after its siblings.
            val currentFolderUri = foldersToProcess.removeAt(0)
            val currentFolderPath = currentFolderUri.toString()
            
            // Skip if already processed
            if (processedFolders.contains(currentFolderPath)) {
                // A URI string already visited is dropped, so the same folder reached twice is
                // listed once.
                continue
            }
            processedFolders.add(currentFolderPath)
            
            try {
                // The child-listing URI is built from the folder's own document ID on the same
                // tree.
                val childUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                    currentFolderUri, DocumentsContract.getDocumentId(currentFolderUri)
                )
                
                // No sort order is requested, so files appear in whatever order the provider
                // returns.
                contentResolver.query(
                    childUri,
                    arrayOf(
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_SIZE,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                        DocumentsContract.Document.COLUMN_MIME_TYPE
                    ),
                    null, null, null
                )?.use { cursor ->
                    val docIdColumnIndex = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                    val displayNameColumnIndex = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                    val sizeColumnIndex = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_SIZE)
                    val lastModifiedColumnIndex = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
                    val mimeTypeColumnIndex = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE)
                    
                    while (cursor.moveToNext()) {
                        val docId = cursor.getString(docIdColumnIndex)
                        val displayName = cursor.getString(displayNameColumnIndex)
                        val mimeType = cursor.getString(mimeTypeColumnIndex)
                        
                        // Subfolders go to the back of the queue instead of being scanned now.
                        if (DocumentsContract.Document.MIME_TYPE_DIR == mimeType) {
                            val newFolderUri = DocumentsContract.buildDocumentUriUsingTree(currentFolderUri, docId)
                            foldersToProcess.add(newFolderUri)
                        } else {
                            // Only the part after the last dot counts: "a.b.M4A" gives "m4a",
                            // while the MIME type is ignored for files.
                            val extension = displayName.substringAfterLast('.', "").lowercase()
                            if (extension in AUDIO_EXTENSIONS) {
                                val size = cursor.getLong(sizeColumnIndex)
                                val lastModified = cursor.getLong(lastModifiedColumnIndex)
                                // File URIs are tree-based too, so JS can open them under the same
                                // grant.
                                val fileUri = DocumentsContract.buildDocumentUriUsingTree(currentFolderUri, docId)
                                
                                discoveredFiles.add(DiscoveredFile(
                                    uri = fileUri.toString(),
                                    name = displayName,
                                    sizeBytes = size,
                                    lastModified = lastModified
                                ))
                            }
                        }
                    }
                }
                
            } catch (e: Exception) {
                // Files already added from this folder before the error stay in the result, and
                // the walk goes on with the rest of the queue.
                Log.e(TAG, "Error scanning directory $currentFolderUri", e)
            }
        }
        
        return discoveredFiles
    }
    
    private fun sendEvent(eventName: String, params: WritableMap?) {
        // Delivered to JS through the DeviceEventEmitter module, and listeners subscribe by these
        // event names.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }
    
    private fun createScanStartedPayload(totalFolders: Int): WritableMap {
        return Arguments.createMap().apply {
            putInt("totalFolders", totalFolders)
        }
    }
    
    private fun createFolderScannedPayload(
        folderPath: String,
        filesFound: Int,
        foldersScanned: Int,
        totalFolders: Int
    ): WritableMap {
        return Arguments.createMap().apply {
            putString("folderPath", folderPath)
            putInt("filesFound", filesFound)
            putInt("foldersScanned", foldersScanned)
            putInt("totalFolders", totalFolders)
        }
    }
    
    private fun createFilesDiscoveredPayload(files: List<DiscoveredFile>): WritableMap {
        val fileArray = Arguments.createArray()
        files.forEach { file ->
            fileArray.pushMap(Arguments.createMap().apply {
                putString("uri", file.uri)
                putString("name", file.name)
                // WritableMap has no long setter, so sizes go out as doubles, which keep integers
                // exact up to 2^53.
                putDouble("size", file.sizeBytes.toDouble())
                putDouble("lastModified", file.lastModified.toDouble())
            })
        }
        return Arguments.createMap().apply {
            putArray("files", fileArray)
            // count always equals the length of the files array in the same payload.
            putInt("count", files.size)
        }
    }
    
    private fun createScanCompletedPayload(stats: ScanStats, durationMs: Long): WritableMap {
        return Arguments.createMap().apply {
            putInt("foldersScanned", stats.foldersScanned)
            putInt("totalFolders", stats.totalFolders)
            putInt("filesDiscovered", stats.filesDiscovered)
            // Sent as a double because the duration is a Long.
            putDouble("durationMs", durationMs.toDouble())
        }
    }
    
    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        // Cancelling the shared scope stops every scan this module started, so no events are
        // emitted after teardown from scans that observe the cancellation.
        scope.cancel()
    }
    
    // Data classes
    
    data class ScanStats(
        var foldersScanned: Int = 0,
        var totalFolders: Int = 0,
        var filesDiscovered: Int = 0
    )
    
    /**
     * One audio file found by the scan: its tree-based document URI string, display name, size in
     * bytes and last-modified time as the provider reports it, passed to JS by
     * createFilesDiscoveredPayload.
     */
    data class DiscoveredFile(
        val uri: String,
        val name: String,
        val sizeBytes: Long,
        val lastModified: Long
    )
}
