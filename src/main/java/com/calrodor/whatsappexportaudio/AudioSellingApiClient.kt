package com.calrodor.whatsappexportaudio

import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * HTTP client for the AudioSelling backend API.
 * Handles creating presigned upload URLs and uploading files to S3.
 */
class AudioSellingApiClient(private val baseUrl: String = DEFAULT_BASE_URL) {
    
    companion object {
        const val DEFAULT_BASE_URL = "https://api.audio-market.example/v1/audio-selling"
        private const val TAG = "AudioSellingApiClient"
    }
    
    /**
     * Read and write timeouts bound each socket operation, not the whole call. A large upload can
     * run past 120 seconds as long as data keeps moving.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()
    
    private val JSON = "application/json; charset=utf-8".toMediaType()
    
    /**
     * Creates a presigned URL for zip file upload.
     *
     * @param userId The user's ID
     * @param batchId The batch ID
     * @param numberOfFiles The number of selected files for the batch
     * @param fileSize The size of the zip file in bytes
     * @return PresignedUrlResponse containing the presigned URL and metadata
     * @throws IOException if the request fails
     */
    fun createBatchUploadPresignedUrl(
        userId: String,
        batchId: String,
        numberOfFiles: Int,
        fileSize: Long
    ): PresignedUrlResponse {
        // baseUrl is joined with a leading slash, so it must not end in one. With the default and
        // userId "u1" this gives ".../v1/audio-selling/batch-upload/u1/presigned-url".
        val url = "$baseUrl/batch-upload/$userId/presigned-url"
        
        val bodyJson = JSONObject().apply {
            put("batchId", batchId)
            put("numberOfFiles", numberOfFiles)
            put("fileSize", fileSize)
        }
        val body = bodyJson.toString().toRequestBody(JSON)
        
        val request = Request.Builder()
            .url(url)
            .post(body)
            .build()
        
        // execute() blocks the calling thread, so this must run off the Android main thread. use
        // closes the response on every path.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val errorBody = response.body?.string() ?: "Unknown error"
                throw IOException("Failed to create presigned URL: ${response.code} - $errorBody")
            }
            
            val responseBody = response.body?.string() ?: throw IOException("Empty response body")
            // JSONObject and getString throw JSONException, not IOException, on malformed JSON or
            // a missing key.
            val json = JSONObject(responseBody)
            
            return PresignedUrlResponse(
                presignedUrl = json.getString("presignedUrl"),
                batchId = json.getString("batchId"),
                s3Key = json.getString("s3Key")
            )
        }
    }
    
    /**
     * Uploads a file to S3 using the presigned URL.
     *
     * @param presignedUrl The presigned S3 PUT URL
     * @param file The file to upload
     * @param onProgress Optional progress callback (bytes uploaded, total bytes); not invoked
     * @throws IOException if the upload fails
     */
    fun uploadFileToS3(
        presignedUrl: String,
        file: File,
        onProgress: ((Long, Long) -> Unit)? = null
    ) {
        if (!file.exists()) {
            throw IOException("File does not exist: ${file.absolutePath}")
        }
        
        val fileLength = file.length()
        // Integer division truncates: a 1,572,864-byte file logs as 1MB, and anything under 1 MB
        // logs as 0MB.
        Log.d(TAG, "Uploading file: ${file.name}, size: ${fileLength / 1024 / 1024}MB")
        
        val fileBody = file.asRequestBody("application/zip".toMediaType())

        val request = Request.Builder()
            .url(presignedUrl)
            .put(fileBody)
            .build()
        
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val errorBody = response.body?.string() ?: "Unknown error"
                throw IOException("Failed to upload to S3: ${response.code} - $errorBody")
            }
            Log.d(TAG, "Upload successful")
        }
    }
}
