/*
 * Uploads one file of a batch in the background. doWork reads the batch id, user id, file path,
 * size and file count from the worker's input, asks the backend for a presigned URL, then sends
 * the file to that URL while publishing progress. buildInputData writes the same keys that doWork
 * reads, so the two must change together. Progress goes 10, 30, then 30 to 90 during the upload,
 * then 100. A missing id or file fails for good, while backend, upload or unexpected errors return
 * retry so WorkManager runs the work again.
 */
package com.calrodor.whatsappexportaudio

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Background worker for uploading audio batches to S3
 * Handles presigned URL retrieval and S3 upload
 */
class BatchUploadWorker(context: Context, params: WorkerParameters) : 
    CoroutineWorker(context, params) {

    companion object {
        const val TAG = "BatchUploadWorker"
        
        // Input data keys
        const val KEY_BATCH_ID = "batchId"
        const val KEY_USER_ID = "userId"
        const val KEY_FILE_URI = "fileUri"
        /**
         * buildInputData stores this as a Long and doWork reads it with getLong, so a value stored
         * under another type would read back as the default 0.
         */
        const val KEY_FILE_SIZE = "fileSize"
        const val KEY_NUMBER_OF_FILES = "numberOfFiles"
        
        // Output data keys
        const val KEY_PROGRESS = "progress"
        const val KEY_ERROR = "error"
        const val KEY_SUCCESS = "success"
        
        /**
         * Create input data for upload worker
         */
        fun buildInputData(
            batchId: String,
            userId: String,
            fileUri: String,
            fileSize: Long,
            numberOfFiles: Int
        ): Data {
            return workDataOf(
                KEY_BATCH_ID to batchId,
                KEY_USER_ID to userId,
                KEY_FILE_URI to fileUri,
                KEY_FILE_SIZE to fileSize,
                KEY_NUMBER_OF_FILES to numberOfFiles
            )
        }
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // Extract input parameters
            val batchId = inputData.getString(KEY_BATCH_ID)
                ?: return@withContext Result.failure(
                    createErrorData("Missing batchId")
                )
            
            val userId = inputData.getString(KEY_USER_ID)
                ?: return@withContext Result.failure(
                    createErrorData("Missing userId")
                )
            
            val fileUri = inputData.getString(KEY_FILE_URI)
                ?: return@withContext Result.failure(
                    createErrorData("Missing fileUri")
                )
            
            // A missing size or count does not fail the work; they default to 0 and are passed to
            // the backend as they are.
            val fileSize = inputData.getLong(KEY_FILE_SIZE, 0L)
            val numberOfFiles = inputData.getInt(KEY_NUMBER_OF_FILES, 0)

            Log.d(TAG, "Starting upload for batch $batchId")
            Log.d(TAG, "  User ID: $userId")
            Log.d(TAG, "  File URI: $fileUri")
            // Integer division floors the result: 5,500,000 bytes / 1024 / 1024 logs as 5MB, and
            // any file under 1 MB logs as 0MB.
            Log.d(TAG, "  File size: ${fileSize / 1024 / 1024}MB")
            Log.d(TAG, "  Number of files: $numberOfFiles")

            // The backend's base URL is a setting, defaulting to the production one.
            val apiClient = AudioSellingApiClient(
                System.getProperty("audioSelling.baseUrl", AudioSellingApiClient.DEFAULT_BASE_URL)
            )

            // Step 1: Request presigned URL from backend
            setProgressAsync(createProgressData(10))
            Log.d(TAG, "Requesting presigned URL...")
            
            // Any exception from the request becomes a retry rather than a failure, so no batch is
            // dropped over a transient backend error.
            val presignedData = try {
                apiClient.createBatchUploadPresignedUrl(
                    userId = userId,
                    batchId = batchId,
                    numberOfFiles = numberOfFiles,
                    fileSize = fileSize
                )
            } catch (e: Exception) {
                Log.e(TAG, "Failed to get presigned URL, will retry.", e)
                return@withContext Result.retry()
            }
            Log.d(TAG, "Received presigned URL")
            Log.d(TAG, "  S3 Key: ${presignedData.s3Key}")
            
            setProgressAsync(createProgressData(30))

            // Step 2: Upload file to S3
            Log.d(TAG, "Uploading file to S3...")
            // The value is opened as a plain filesystem path, so a string with a URI scheme will
            // not exist as a File and fails at the check below.
            val fileToUpload = File(fileUri)
            
            // This check runs after the presigned URL is fetched, so a missing file still costs
            // one backend request before the permanent failure.
            if (!fileToUpload.exists()) {
                return@withContext Result.failure(
                    createErrorData("File not found: $fileUri")
                )
            }

            try {
                apiClient.uploadFileToS3(
                    presignedUrl = presignedData.presignedUrl,
                    file = fileToUpload
                ) { bytesSent, totalBytes ->
                    val progress = 30 + ((bytesSent.toFloat() / totalBytes) * 60).toInt()
                    // Upload progress maps onto 30 to 90: with 512 of 1024 bytes sent, 30 + 0.5 ×
                    // 60 = 60.
                    setProgressAsync(createProgressData(progress))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to upload to S3, will retry.", e)
                return@withContext Result.retry()
            }
            
            Log.d(TAG, "Upload completed successfully")
            // Progress jumps from at most 90 to 100 only once uploadFileToS3 has returned without
            // throwing.
            setProgressAsync(createProgressData(100))

            // Return success
            return@withContext Result.success(createSuccessData())

        } catch (e: Exception) {
            // Anything else thrown inside doWork also becomes a retry, never a failure.
            Log.e(TAG, "Unexpected error during upload, will retry.", e)
            return@withContext Result.retry()
        }
    }

    /**
     * Create progress data
     */
    private fun createProgressData(progress: Int): Data {
        return workDataOf(KEY_PROGRESS to progress)
    }

    /**
     * Create error data
     */
    private fun createErrorData(error: String): Data {
        // Failure output carries success=false plus the message, which observers read from the
        // finished work's output data.
        return workDataOf(
            KEY_SUCCESS to false,
            KEY_ERROR to error
        )
    }

    /**
     * Create success data
     */
    private fun createSuccessData(): Data {
        // Success output repeats progress 100, so readers of the final output see completion
        // without the last progress update.
        return workDataOf(
            KEY_SUCCESS to true,
            KEY_PROGRESS to 100
        )
    }
}
