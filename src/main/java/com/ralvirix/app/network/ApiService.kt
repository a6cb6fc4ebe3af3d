package com.ralvirix.app.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The backend's photo endpoints. Each takes and answers a hybrid-encrypted payload.
 */
interface ApiService {
    @POST("api/v1/photo/upload")
    suspend fun uploadPhotoMetadata(@Body request: HybridPhotoUploadRequest): Response<HybridPhotoUploadResponse>

    @POST("api/v1/photo/verify")
    suspend fun verifyPhoto(@Body request: HybridPhotoUploadRequest): Response<HybridPhotoUploadResponse>

    @POST("api/v1/developer/uuid")
    suspend fun getDeveloperUuid(@Body request: HybridPhotoUploadRequest): Response<HybridPhotoUploadResponse>
}
