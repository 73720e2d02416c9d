package com.calrodor.whatsappexportaudio

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * React Native bridge module for enqueuing background batch uploads.
 * 
 * This module allows the React Native layer to enqueue upload work
 * that will be processed by Android's WorkManager.
 */
class BatchUploadModule(private val reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext) {
    
    companion object {
        const val TAG = "BatchUploadModule"
    }
    
    private val workManager = WorkManager.getInstance(reactContext)
    
    // Track active work IDs for cancellation. Written from the bridge thread and the UI thread.
    private val activeWorks = ConcurrentHashMap<String, UUID>()
    
    // Keep track of observers, with the LiveData each one observes, for cleanup
    private val workObservers = mutableMapOf<String, Pair<LiveData<WorkInfo>, Observer<WorkInfo>>>()
    
    /**
     * JavaScript looks this module up under this name, so it has to stay in step with the JS side.
     */
    override fun getName(): String = "BatchUploadModule"
    
    /**
     * Enqueue a new batch upload.
     * 
     * @param batchId Batch ID
     * @param userId User ID
     * @param fileUri URI of the ZIP file to upload
     * @param fileSize Size of the ZIP file in bytes
     * @param numberOfFiles Number of selected files for the batch
     * @param promise Promise to resolve with work ID
     */
    @ReactMethod
    fun enqueueUpload(
        batchId: String,
        userId: String,
        fileUri: String,
        fileSize: Double,
        numberOfFiles: Int,
        promise: Promise
    ) {
        // Every failure while building or enqueuing rejects the promise with ENQUEUE_ERROR instead
        // of propagating to the bridge.
        try {
            Log.d(TAG, "Enqueuing upload for batch $batchId")
            Log.d(TAG, "  User ID: $userId")
            Log.d(TAG, "  File URI: $fileUri")
            // fileSize arrives as a Double from the bridge, so this logs fractional megabytes; for
            // example, 1572864.0 gives 1.5MB.
            Log.d(TAG, "  File size: ${fileSize / 1024 / 1024}MB")
            Log.d(TAG, "  Number of files: $numberOfFiles")
            
            // Build input data
            val inputData = BatchUploadWorker.buildInputData(
                batchId,
                userId,
                fileUri,
                fileSize.toLong(),
                numberOfFiles
            )
            
            // Build constraints - require network connectivity
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            
            // Build work request
            val workRequest = OneTimeWorkRequest.Builder(BatchUploadWorker::class.java)
                .setInputData(inputData)
                .setConstraints(constraints)
                .addTag(batchId)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    10000L,
                    TimeUnit.MILLISECONDS
                )
                .build()
            
            // Enqueue the work
            val uniqueWorkName = "upload_$batchId"
            workManager.enqueueUniqueWork(
                uniqueWorkName,
                ExistingWorkPolicy.KEEP, // Keep existing work if already running
                workRequest
            ).result.get()
            
            // KEEP drops this request while an upload of the batch is pending or running, so the ID
            // is read back from the work queued under the batch's unique name.
            val workId = workManager.getWorkInfosForUniqueWork(uniqueWorkName).get().first().id
            activeWorks[batchId] = workId
            
            Log.d(TAG, "Upload work enqueued with ID: $workId")
            
            // Start observing progress
            observeWork(workId, batchId)
            
            // Resolve with work info
            val result = Arguments.createMap().apply {
                putString("workId", workId.toString())
                putString("batchId", batchId)
            }
            // Resolving only confirms the work was queued. The outcome reaches JavaScript through
            // the onBatchUploadCompleted event.
            promise.resolve(result)
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to enqueue upload", e)
            promise.reject("ENQUEUE_ERROR", "Failed to enqueue upload: ${e.message}", e)
        }
    }
    
    /**
     * Cancel an ongoing batch upload.
     * 
     * @param batchId The batch ID to cancel
     * @param promise Promise that resolves when cancellation is requested
     */
    @ReactMethod
    fun cancelUpload(batchId: String, promise: Promise) {
        try {
            // Entries exist only for batches enqueued through this instance and not yet finished,
            // since terminal states remove them. Otherwise this resolves false.
            val workId = activeWorks[batchId]
            if (workId != null) {
                // Cancellation is asynchronous, so true means it was requested, not that the
                // worker has stopped.
                workManager.cancelWorkById(workId)
                
                // Must remove observer on UI thread
                reactContext.runOnUiQueueThread {
                    workObservers[batchId]?.let { (liveData, observer) ->
                        liveData.removeObserver(observer)
                        workObservers.remove(batchId)
                    }
                }
                
                activeWorks.remove(batchId)
                Log.d(TAG, "Cancelled upload for batch $batchId")
                promise.resolve(true)
            } else {
                Log.w(TAG, "No active work found for batch $batchId")
                promise.resolve(false)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cancel upload", e)
            promise.reject("CANCEL_ERROR", "Failed to cancel upload: ${e.message}", e)
        }
    }
    
    /**
     * Get the current status of an upload work.
     * 
     * @param workId The work ID to check
     * @param promise Promise that resolves with work info
     */
    @ReactMethod
    fun getWorkStatus(workId: String, promise: Promise) {
        try {
            // A malformed string throws IllegalArgumentException, which is reported below as
            // INVALID_WORK_ID.
            val uuid = UUID.fromString(workId)
            // get() blocks the bridge thread until WorkManager has read its database.
            val workInfo = workManager.getWorkInfoById(uuid).get()
            
            if (workInfo != null) {
                val result = Arguments.createMap().apply {
                    putString("state", workInfo.state.toString())
                    // Progress data is only published while the work runs, so other states read
                    // the default 0.
                    putInt("progress", workInfo.progress.getInt(BatchUploadWorker.KEY_PROGRESS, 0))
                    if (workInfo.state == WorkInfo.State.FAILED) {
                        // The error string may still be null if the worker failed without setting
                        // it.
                        putString("error", workInfo.outputData.getString(BatchUploadWorker.KEY_ERROR))
                    }
                }
                promise.resolve(result)
            } else {
                promise.resolve(null)
            }
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Invalid workId format", e)
            promise.reject("INVALID_WORK_ID", "Invalid workId format: ${e.message}", e)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get work status", e)
            promise.reject("STATUS_ERROR", "Failed to get work status: ${e.message}", e)
        }
    }
    
    /**
     * Observe work progress and send events to JS.
     * Must post to UI thread since LiveData operations require UI thread.
     */
    private fun observeWork(workId: UUID, batchId: String) {
        // LiveData observers must be added and removed on the main thread. That is why this call
        // and the removals in cancelUpload and teardown go through runOnUiQueueThread.
        reactContext.runOnUiQueueThread {
            val liveData = workManager.getWorkInfoByIdLiveData(workId)
            
            val observer = Observer<WorkInfo> { workInfo ->
                when (workInfo.state) {
                    WorkInfo.State.RUNNING -> {
                        val progress = workInfo.progress.getInt(BatchUploadWorker.KEY_PROGRESS, 0)
                        sendProgressEvent(batchId, progress)
                    }
                    WorkInfo.State.SUCCEEDED -> {
                        sendCompletedEvent(batchId, successful = true, error = null)
                        // Each terminal state sends one completed event and then detaches the
                        // observer. This stops it firing and keeps finished batches out of the
                        // maps.
                        cleanupObserver(batchId, liveData)
                    }
                    WorkInfo.State.FAILED -> {
                        val error = workInfo.outputData.getString(BatchUploadWorker.KEY_ERROR)
                        sendCompletedEvent(batchId, successful = false, error = error ?: "Upload failed")
                        cleanupObserver(batchId, liveData)
                    }
                    WorkInfo.State.CANCELLED -> {
                        sendCompletedEvent(batchId, successful = false, error = "Upload cancelled")
                        cleanupObserver(batchId, liveData)
                    }
                    else -> {
                        // ENQUEUED, BLOCKED, etc. - nothing to report
                    }
                }
            }
            
            // Stored with its LiveData under batchId so cancelUpload and teardown can detach it
            // later. An observer already stored for the batch is detached here.
            workObservers.put(batchId, liveData to observer)?.let { (oldLiveData, oldObserver) ->
                oldLiveData.removeObserver(oldObserver)
            }
            // Use observeForever since we're in a module, not a LifecycleOwner
            liveData.observeForever(observer)
        }
    }
    
    /**
     * Clean up observer after work completes.
     */
    private fun cleanupObserver(batchId: String, liveData: LiveData<WorkInfo>) {
        workObservers[batchId]?.let { (_, observer) ->
            liveData.removeObserver(observer)
            workObservers.remove(batchId)
        }
        // After this, cancelUpload for the batch resolves false.
        activeWorks.remove(batchId)
    }
    
    /**
     * Send progress event to JavaScript.
     */
    private fun sendProgressEvent(batchId: String, progress: Int) {
        val params = Arguments.createMap().apply {
            putString("batchId", batchId)
            putInt("progress", progress)
        }
        // Event names are what JavaScript subscribes to; renaming one silently stops delivery.
        sendEvent("onBatchUploadProgress", params)
    }
    
    /**
     * Send completion event to JavaScript.
     */
    private fun sendCompletedEvent(batchId: String, successful: Boolean, error: String?) {
        val params = Arguments.createMap().apply {
            putString("batchId", batchId)
            putBoolean("success", successful)
            // The error key is left out rather than set to null when there is no error.
            error?.let { putString("error", it) }
        }
        sendEvent("onBatchUploadCompleted", params)
    }
    
    /**
     * Send event to JavaScript via DeviceEventEmitter.
     */
    private fun sendEvent(eventName: String, params: WritableMap) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }
    
    /**
     * Bridge teardown cancels every tracked upload, so tracked uploads do not outlive the React
     * instance that enqueued them.
     */
    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        // Clean up all observers on UI thread
        reactContext.runOnUiQueueThread {
            workObservers.values.forEach { (liveData, observer) ->
                liveData.removeObserver(observer)
            }
            workObservers.clear()
        }
        // Cancel all active work
        activeWorks.values.forEach { workId ->
            workManager.cancelWorkById(workId)
        }
        activeWorks.clear()
    }
}
