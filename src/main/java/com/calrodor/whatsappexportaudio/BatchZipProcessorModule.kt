/*
 * Lets JavaScript pick a folder through the Storage Access Framework and then copies a list of
 * audio documents from that folder into uncompressed zip files in app-specific external storage,
 * each with a manifest.json. pickFolder stores a pending promise that onActivityResult settles
 * after taking a persistable grant. processAudiosWithCallbacks runs on a shared IO coroutine
 * scope: it parses the JS entries, splits them into size-limited batches in input order and writes
 * each batch concurrently. Results reach JS mainly through device events; the promise only signals
 * that all batches have finished. The scope and the pending picker promise are the only state
 * shared between calls.
 */
package com.calrodor.whatsappexportaudio

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * BatchZipProcessorModule - Packs audio files from a picked folder into zip batches
 * whose total input size stays within MAX_BATCH_SIZE_BYTES (a single larger file gets
 * its own batch). Each batch zip also contains a manifest.json describing its files.
 *
 * Progress is reported to JS through the events onBatchCreated, onAudioProcessed
 * (failures only), onBatchFileReady and onBatchProcessingCompleted.
 * Zip files are written to the app's external files "Downloads" folder.
 */
class BatchZipProcessorModule(private val reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    companion object {
        const val TAG = "BatchZipProcessor"
        /**
         * Compared with the sum of the sizeBytes values sent from JS, not with the zip's length.
         * Entry headers and the manifest add bytes, so a finished zip can be slightly larger than
         * 9,437,184 bytes.
         */
        const val MAX_BATCH_SIZE_BYTES = 9 * 1024 * 1024L // 9MB limit
        /**
         * onActivityResult uses this code to tell the folder picker's result apart from results
         * meant for other listeners.
         */
        const val FOLDER_PICKER_REQUEST = 9001
    }

    /**
     * React Native exposes the module to JavaScript under this name.
     */
    override fun getName(): String = "BatchZipProcessorModule"

    /**
     * One entry from the JS array. sizeBytes drives batching, and every field is copied into the
     * manifest; a null fileHash is written there as an empty string.
     */
    data class AudioInfo(
        val id: String,
        val filePath: String,
        val fileName: String,
        val sizeBytes: Long,
        val fileModifiedAt: Long,
        val fileHash: String?
    )

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later calls can still
     * start work. The scope is cancelled in onCatalystInstanceDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // Pending promise of the folder picker, settled in onActivityResult
    private var folderPickerPromise: Promise? = null

    init {
        // Without this registration, onActivityResult would never receive the picker's result and
        // the stored promise would stay pending.
        reactContext.addActivityEventListener(this)
    }

    /**
     * Resolves true and does nothing else.
     */
    @ReactMethod
    fun closeDatabase(promise: Promise) {
        // No database management needed in this module
        promise.resolve(true)
    }

    /**
     * Launches the Android folder picker to select a directory.
     */
    @ReactMethod
    fun pickFolder(promise: Promise) {
        val activity = currentActivity
        // With no activity the picker cannot be started. The promise is rejected at once and any
        // stored picker promise is left untouched.
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No activity is currently available")
            return
        }
        
        // Stored before launching so onActivityResult can settle it. It is cleared again if the
        // launch throws. A call still waiting on an earlier picker is rejected first.
        folderPickerPromise?.reject("CANCELLED", "Folder picker was opened again")
        folderPickerPromise = promise
        
        try {
            // Launch SAF intent to pick a folder
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
            }
            // The chosen folder comes back asynchronously through onActivityResult with
            // FOLDER_PICKER_REQUEST.
            activity.startActivityForResult(intent, FOLDER_PICKER_REQUEST)
            Log.d(TAG, "Launched folder picker")
        } catch (error: Exception) {
            Log.e(TAG, "Could not launch folder picker", error)
            folderPickerPromise?.reject("ERROR", "Could not launch folder picker", error)
            folderPickerPromise = null
        }
    }

    /**
     * Takes a persistable read permission for the given directory URI.
     */
    @ReactMethod
    fun takePersistablePermission(directoryUriString: String, promise: Promise) {
        try {
            val uri = Uri.parse(directoryUriString)
            // Requests only the read grant. The call throws if no persistable grant is held for
            // the URI; that exception is turned into a PERMISSION_ERROR rejection.
            reactContext.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            Log.d(TAG, "Successfully taken persistable permission for $directoryUriString")
            promise.resolve(true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to take persistable permission", e)
            promise.reject("PERMISSION_ERROR", "Could not take persistable permission.", e)
        }
    }

    /**
     * Handle activity result from folder picker
     */
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with other request codes are ignored here.
        if (requestCode == FOLDER_PICKER_REQUEST) {
            val promise = folderPickerPromise
            if (promise == null) {
                Log.w(TAG, "Folder picker result received but no promise was stored")
                return
            }

            // Both RESULT_OK and a non-null Intent are required; anything else counts as a
            // cancellation.
            if (resultCode == Activity.RESULT_OK && data != null) {
                val uri = data.data
                if (uri != null) {
                    try {
                        // Read and write are both persisted here because pickFolder asked for both
                        // grants. A failure rejects the promise, so JS never receives a URI it
                        // could not reopen later.
                        reactContext.contentResolver.takePersistableUriPermission(
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                        Log.d(TAG, "Folder selected and permission taken: $uri")
                        
                        val params = Arguments.createMap()
                        // On success the promise resolves with a map holding only the tree URI
                        // string, which later becomes the directoryUriString argument.
                        params.putString("uri", uri.toString())
                        folderPickerPromise?.resolve(params)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to take persistable permission for selected folder", e)
                        folderPickerPromise?.reject("PERMISSION_ERROR", "Could not take persistable permission for selected folder", e)
                    }
                } else {
                    folderPickerPromise?.reject("NO_URI", "No folder URI returned")
                }
            } else {
                promise.reject("CANCELLED", "Folder picker was cancelled")
            }
            
            // Cleared on every branch, so the next pickFolder call does not try to reject a
            // promise that has already been settled.
            folderPickerPromise = null
        }
    }

    /**
     * Process audios with callbacks - entry point from React Native
     */
    @ReactMethod
    fun processAudiosWithCallbacks(
        directoryUriString: String,
        audiosArray: ReadableArray,
        promise: Promise
    ) {
        // Returns to JS immediately. The promise is settled later from the coroutine, on the main
        // dispatcher.
        scope.launch {
            try {
                val directoryUri = Uri.parse(directoryUriString)
                Log.d(TAG, "Directory URI: $directoryUriString")

                val audios = parseAudiosFromJS(audiosArray)
                
                // When no entry survives parsing, the promise resolves without sending any event.
                if (audios.isEmpty()) {
                    withContext(Dispatchers.Main) {
                        promise.resolve(null)
                    }
                    return@launch
                }

                Log.d(TAG, "Processing ${audios.size} audios with callbacks")
                
                // Example with sizes in MB of 5, 3, 2, 12 and 1: the batches are [5,3], [2], [12]
                // and [1].
                val batches = groupIntoBatches(audios)
                Log.d(TAG, "Created ${batches.size} batches from ${audios.size} audios")

                // Every batch runs at the same time on the IO dispatcher, and index + 1 gives a
                // 1-based number used in the zip file name. An exception escaping any batch, for
                // example from sending onBatchCreated, makes awaitAll throw and leads to the
                // rejection below.
                batches.mapIndexed { index, batch ->
                    async {
                        processBatchWithCallbacks(batch, index + 1, directoryUri)
                    }
                }.awaitAll()

                withContext(Dispatchers.Main) {
                    // Resolves with null. Per-file and per-batch results are delivered only
                    // through events.
                    promise.resolve(null)
                }

            } catch (error: Exception) {
                Log.e(TAG, "Error processing audios with callbacks", error)
                withContext(Dispatchers.Main) {
                    promise.reject("PROCESSING_ERROR", error.message, error)
                }
            }
        }
    }

    @ReactMethod
    fun processQueuedAudios(promise: Promise) {
        // Always rejects and points callers to processAudiosWithCallbacks.
        promise.reject("DEPRECATED", "Use processAudiosWithCallbacks instead")
    }

    // --- Helper Methods ---

    private fun parseAudiosFromJS(audiosArray: ReadableArray): List<AudioInfo> {
        val audios = mutableListOf<AudioInfo>()

        // A null map is skipped. The continue inside the id, filePath and fileName arguments also
        // skips an entry where any of them is null. JS numbers arrive as doubles and toLong
        // truncates them, so 1234.9 becomes 1234.
        for (i in 0 until audiosArray.size()) {
            val map = audiosArray.getMap(i) ?: continue

            audios.add(
                AudioInfo(
                    id = map.getString("id") ?: continue,
                    filePath = map.getString("filePath") ?: continue,
                    fileName = map.getString("fileName") ?: continue,
                    sizeBytes = map.getDouble("sizeBytes").toLong(),
                    fileModifiedAt = map.getDouble("fileModifiedAt").toLong(),
                    fileHash = if (map.hasKey("fileHash")) map.getString("fileHash") else null
                )
            )
        }

        return audios
    }

    private fun processBatchWithCallbacks(
        audios: List<AudioInfo>,
        batchNumber: Int,
        directoryUri: Uri
    ) {
        // A random id ties together this batch's events and every manifest entry written into its
        // zip.
        val batchId = UUID.randomUUID().toString()
        
        // fileCount is the planned number of audios, sent before any copying starts. It can be
        // larger than the count reported later in onBatchFileReady.
        sendEvent("onBatchCreated", createBatchCreatedPayload(batchId, audios.size))
        
        val successfulAudios = mutableListOf<AudioInfo>()
        val manifest = JSONArray()
        val zipFile = getFinalZipFile(batchNumber)
        
        try {
            // use closes the zip and the file stream even when an exception is thrown, and closing
            // writes the central directory.
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile), 8192)).use { zipOut ->
                zipOut.setLevel(0) // No compression - audio is already compressed
                
                // A failing file sends onAudioProcessed with success false, and the loop goes on
                // with the next one. Successful files get no per-file event; they appear in
                // successfulAudioIds instead.
                for (audio in audios) {
                    try {
                        processAudioFile(audio, zipOut, manifest, batchId, directoryUri)
                        successfulAudios.add(audio)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to process ${audio.fileName}", e)
                        sendEvent("onAudioProcessed", createAudioProcessedPayload(audio.id, false, e.message))
                    }
                }
                
                // Written after every audio entry, so the manifest lists only files that were
                // copied in full. It is indented by two spaces and encoded as UTF-8 by
                // toByteArray.
                zipOut.putNextEntry(ZipEntry("manifest.json"))
                val manifestString = manifest.toString(2)
                zipOut.write(manifestString.toByteArray())
                zipOut.closeEntry()
            }

            // Read after use has closed the stream, so the length includes the central directory.
            val actualFileSize = zipFile.length()

            // Sent even when no file succeeded; the zip then holds only an empty manifest array.
            sendEvent("onBatchFileReady", createBatchFileReadyPayload(batchId, zipFile.absolutePath, actualFileSize, successfulAudios.size))
            sendEvent("onBatchProcessingCompleted", createBatchProcessingCompletedPayload(batchId, successfulAudios))
            
            Log.d(TAG, "Batch $batchId complete: ${successfulAudios.size}/${audios.size} files processed")
            
        } catch (e: Exception) {
            // Any exception not caught per file ends up here, including one from writing the
            // manifest or closing the zip. The partial zip is removed, so every audio of the batch,
            // copied or not, is reported as failed.
            Log.e(TAG, "Failed to create or write zip file for batch $batchNumber", e)
            // Deleting the partial zip means no onBatchFileReady is sent for this batch.
            zipFile.delete()
            audios.forEach { audio ->
                sendEvent("onAudioProcessed", createAudioProcessedPayload(
                    audio.id, false, e.message ?: "Batch processing failed"
                ))
            }
        }
    }

    /**
     * Rebuilds the file's URI under the picked tree from the document id found in filePath. That
     * works only if filePath is a document or tree URI whose id belongs to that tree. Errors are
     * logged and rethrown, and the batch loop counts them as failures of this one file.
     */
    private fun processAudioFile(
        audio: AudioInfo,
        zipOut: ZipOutputStream,
        manifest: JSONArray,
        batchId: String,
        directoryUri: Uri
    ) {
        Log.d(TAG, "--- Processing Audio File ---")
        Log.d(TAG, "Received audio.filePath from JS: ${audio.filePath}")

        val contentResolver = reactContext.contentResolver

        try {
            val audioFileUri = Uri.parse(audio.filePath)

            // Build proper document URI using the directory tree URI and extracted file document ID
            val fileDocumentId = extractDocumentIdFromTreeUri(audioFileUri)
            val authorizedUri = DocumentsContract.buildDocumentUriUsingTree(directoryUri, fileDocumentId)
            Log.d(TAG, "Built authorized URI: $authorizedUri")

            readFileToZip(authorizedUri, contentResolver, audio, zipOut, manifest, batchId)
            Log.d(TAG, "Successfully processed ${audio.fileName}")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to process audio file ${audio.fileName}", e)
            Log.e(TAG, "  File URI: ${audio.filePath}")
            throw e
        }
    }

    /**
     * Returns the input unchanged when its path already has a document shape. Otherwise it looks
     * for a persisted read grant whose tree id is a prefix of the document id and builds the URI
     * under the first one found. It throws IllegalStateException when no grant matches.
     */
    private fun getDocumentUri(uriString: String, contentResolver: ContentResolver): Uri {
        val inputUri = Uri.parse(uriString)
        Log.d(TAG, "getDocumentUri - Input URI: $uriString")
        Log.d(TAG, "getDocumentUri - URI scheme: ${inputUri.scheme}")
        Log.d(TAG, "getDocumentUri - URI path: ${inputUri.path}")
        Log.d(TAG, "getDocumentUri - Path segments: ${inputUri.pathSegments}")

        // Check if it's already a proper document URI
        if (isDocumentUri(inputUri)) {
            Log.d(TAG, "URI is already a proper document URI")
            return inputUri
        }

        // Extract document ID from tree URI
        val documentId = extractDocumentIdFromTreeUri(inputUri)
        Log.d(TAG, "Extracted document ID: $documentId")

        // Find matching persisted permission
        val persistedPermissions = contentResolver.persistedUriPermissions
        Log.d(TAG, "Checking ${persistedPermissions.size} persisted permissions")

        // firstNotNullOfOrNull stops at the first match in the order persistedUriPermissions
        // returns them. A grant whose tree id cannot be read is skipped and does not abort the
        // search.
        val matchingPermission = persistedPermissions.firstNotNullOfOrNull { permission ->
            if (permission.isReadPermission) {
                try {
                    val permissionTreeDocId = DocumentsContract.getTreeDocumentId(permission.uri)
                    Log.d(TAG, "  Permission tree doc ID: $permissionTreeDocId")
                    Log.d(TAG, "  File document ID: $documentId")

                    // Check if documentId starts with permissionTreeDocId
                    if (documentId.startsWith(permissionTreeDocId)) {
                        Log.d(TAG, "Found matching persisted permission: ${permission.uri}")
                        permission.uri
                    } else null
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to get tree doc ID for permission: ${permission.uri}")
                    null
                }
            } else null
        }

        if (matchingPermission != null) {
            val authorizedUri = DocumentsContract.buildDocumentUriUsingTree(matchingPermission, documentId)
            Log.d(TAG, "Built authorized URI: $authorizedUri")
            return authorizedUri
        }

        // No matching permission found
        Log.w(TAG, "No matching persisted permission found for document ID: $documentId")
        Log.w(TAG, "Available permissions:")
        // Only logs the grants that are held before throwing.
        for (permission in persistedPermissions) {
            try {
                val permDocId = DocumentsContract.getTreeDocumentId(permission.uri)
                Log.w(TAG, "  - $permDocId (${permission.uri})")
            } catch (e: Exception) {
                Log.w(TAG, "  - ${permission.uri} (failed to extract tree doc ID)")
            }
        }

        throw IllegalStateException("No matching persisted permission found for URI: $uriString")
    }

    /**
     * Any failure becomes IllegalArgumentException, which the batch loop reports as a failure of
     * that file.
     */
    private fun extractDocumentIdFromTreeUri(uri: Uri): String {
        // DocumentsContract.isDocumentUri only accepts Context, not ContentResolver
        return try {
            // Tree-based document URIs also count as document URIs here, so they yield the file's
            // id and not the tree's id.
            if (DocumentsContract.isDocumentUri(reactContext, uri)) {
                // Document URI, e.g. /tree/{treeDocId}/document/{docId}
                DocumentsContract.getDocumentId(uri)
            } else {
                // Tree URI
                DocumentsContract.getTreeDocumentId(uri)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to extract document ID from URI: $uri", e)
            throw IllegalArgumentException("Cannot extract document ID from URI: $uri")
        }
    }

    private fun normalizeUri(uri: Uri): String {
        if (DocumentsContract.isTreeUri(uri)) {
            val path = uri.path ?: return uri.toString()
            val colonIndex = path.indexOf(":")
            if (colonIndex != -1) {
                // Uri.path is already decoded, so the colon check above runs on the decoded form,
                // and the split below works on a decoded copy.
                val decodedUri = Uri.decode(uri.toString())
                // Split the decoded URI on its first two colons
                val parts = decodedUri.split(":", limit = 3)
                if (parts.size >= 3) {
                    val authority = parts[0]
                    val treeDoc = parts[1]
                    val docId = parts[2]
                    
                    // Re-encode only the part after the second colon
                    val encodedDocId = Uri.encode(":$docId")
                    return "$authority:$treeDoc$encodedDocId"
                }
            }
        }
        return uri.toString()
    }

    /**
     * Checks only the scheme and the path segments, not the authority. A path of four or more
     * segments must read tree/x/document/y. A path of two or three segments must start with
     * document.
     */
    private fun isDocumentUri(uri: Uri): Boolean {
        if (uri.scheme == "content") {
            val pathSegments = uri.pathSegments
            if (pathSegments.size >= 4) {
                return pathSegments[0] == "tree" && pathSegments[2] == "document"
            }
            if (pathSegments.size >= 2) {
                return pathSegments[0] == "document"
            }
        }
        return false
    }

    /**
     * Returns true only if a query yields a cursor with at least one row. If the first query
     * throws, it retries with all columns. A null cursor or a second failure gives false.
     */
    private fun checkIfFileExists(uri: Uri, contentResolver: ContentResolver): Boolean {
        return try {
            // Try using columns that are most likely to exist
            contentResolver.query(uri, arrayOf("document_id"), null, null, null)?.use { cursor ->
                cursor.moveToNext()
            } ?: false
        } catch (e: Exception) {
            // Final fallback - try without specifying columns (uses all available)
            try {
                contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    cursor.moveToNext()
                } ?: false
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Throws IllegalStateException when the resolver returns no stream. putNextEntry throws a
     * ZipException for a file name already used in this zip, and that duplicate is then reported
     * as a failure of that file.
     */
    private fun readFileToZip(
        viewableUri: Uri,
        contentResolver: ContentResolver,
        audio: AudioInfo,
        zipOut: ZipOutputStream,
        manifest: JSONArray,
        batchId: String
    ) {
        contentResolver.openInputStream(viewableUri)?.use { inputStream ->
            zipOut.putNextEntry(ZipEntry(audio.fileName))
            val buffer = ByteArray(4096)
            while (true) {
                val len = inputStream.read(buffer)
                // read returns -1 at end of stream. A zero-length read also ends the copy here.
                if (len <= 0) break
                zipOut.write(buffer, 0, len)
            }
            zipOut.closeEntry()
            
            val manifestEntry = JSONObject().apply {
                put("batchId", batchId)
                put("audioId", audio.id)
                put("fileName", audio.fileName)
                put("originalPath", audio.filePath)
                put("sizeBytes", audio.sizeBytes)
                put("fileModifiedAt", audio.fileModifiedAt)
                put("fileHash", audio.fileHash ?: "")
            }
            // Appended only after closeEntry succeeds, so a file whose copy throws gets no
            // manifest entry.
            manifest.put(manifestEntry)
        } ?: throw IllegalStateException("Failed to open input stream for: ${audio.fileName}")
    }

    /**
     * Greedy and order-preserving. The currentSize > 0 check puts a file larger than the limit
     * alone in its own batch instead of leaving an empty one. Zero-byte files never start a new
     * batch, and an empty input gives an empty list.
     */
    private fun groupIntoBatches(audios: List<AudioInfo>): List<List<AudioInfo>> {
        val batches = mutableListOf<List<AudioInfo>>()
        var currentBatch = mutableListOf<AudioInfo>()
        var currentSize = 0L

        for (audio in audios) {
            if (currentSize > 0 && (currentSize + audio.sizeBytes) > MAX_BATCH_SIZE_BYTES) {
                batches.add(currentBatch)
                currentBatch = mutableListOf()
                currentSize = 0
            }
            currentBatch.add(audio)
            currentSize += audio.sizeBytes
        }

        if (currentBatch.isNotEmpty()) {
            batches.add(currentBatch)
        }

        return batches
    }

    /**
     * Batches started in the same millisecond still get distinct names through batchNumber.
     */
    private fun getFinalZipFile(batchNumber: Int): File {
        val timestamp = System.currentTimeMillis()
        val zipFileName = "whatsapp-audio-export-$timestamp-batch$batchNumber.zip"
        val downloadsDir = File(reactContext.getExternalFilesDir(null), "Downloads")
        downloadsDir.mkdirs()
        return File(downloadsDir, zipFileName)
    }

    /**
     * Called from IO threads; emit passes the event to the JS side.
     */
    private fun sendEvent(eventName: String, params: WritableMap) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    private fun createBatchCreatedPayload(batchId: String, fileCount: Int): WritableMap {
        return Arguments.createMap().apply {
            putString("batchId", batchId)
            putInt("fileCount", fileCount)
        }
    }

    private fun createBatchFileReadyPayload(
        batchId: String,
        filePath: String,
        fileSize: Long,
        fileCount: Int
    ): WritableMap {
        return Arguments.createMap().apply {
            putString("batchId", batchId)
            putString("filePath", filePath)
            // Sent as a double because WritableMap has no long setter.
            putDouble("fileSize", fileSize.toDouble())
            putInt("fileCount", fileCount)
        }
    }

    private fun createBatchProcessingCompletedPayload(
        batchId: String,
        audios: List<AudioInfo>
    ): WritableMap {
        // The ids follow the order in which the files were added to the zip.
        val audioIds = Arguments.createArray().apply {
            audios.forEach { pushString(it.id) }
        }
        return Arguments.createMap().apply {
            putString("batchId", batchId)
            putArray("successfulAudioIds", audioIds)
        }
    }

    private fun createAudioProcessedPayload(
        audioId: String,
        success: Boolean,
        error: String?
    ): WritableMap {
        return Arguments.createMap().apply {
            putString("audioId", audioId)
            putBoolean("success", success)
            // The error key is left out when no message is available.
            if (error != null) {
                putString("error", error)
            }
        }
    }

    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        // Cancels batches still running and stops new work on this scope.
        scope.cancel()
    }

    /**
     * Required by ActivityEventListener and does nothing here.
     */
    override fun onNewIntent(intent: Intent?) {
        // Not needed for this module
    }
}
