package com.calrodor.whatsappexportaudio

/**
 * Response from backend for presigned URL request
 */
data class PresignedUrlResponse(
    val presignedUrl: String,
    val batchId: String,
    val s3Key: String
)
