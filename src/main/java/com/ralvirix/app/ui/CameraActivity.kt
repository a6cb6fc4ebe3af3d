/*
 * Opens the first back-facing camera, shows a live preview in a TextureView, takes one JPEG still
 * on request, saves it through MediaStoreImageSaver and returns its URI and a container name as
 * the activity result. onCreate reads the intent extras, starts a handler thread and opens the
 * camera. The texture listener and onOpened both lead into startPreview, which builds the JPEG
 * ImageReader and a capture session. onConfigured starts the repeating preview and allows
 * takePhoto, whose image arrives in the reader listener and goes through onJpegCaptured to
 * finishWithPhoto. The ready flags, cameraDevice and the session are shared between the UI thread
 * and the background thread.
 */
package com.ralvirix.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import android.view.TextureView
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.ralvirix.app.R
import com.ralvirix.app.core.FileIdGenerator
import com.ralvirix.app.core.Logger
import com.ralvirix.app.core.MediaStoreImageSaver
import com.ralvirix.app.core.NtpTimeProvider

class CameraActivity : AppCompatActivity() {

    /**
     * onCreate reads the first three keys from the launching intent. finishWithPhoto writes the
     * last three into the result intent.
     */
    companion object {
        const val EXTRA_LAT = "extra_lat"
        const val EXTRA_LON = "extra_lon"
        const val EXTRA_TIME_MS = "extra_time_ms"

        const val PHOTO_URI = "photouri"
        const val PHOTO_SAVED = "photosaved"
        const val CONTAINER_NAME = "containername"
    }

    private val logger = Logger.getInstance()

    private lateinit var textureView: TextureView
    private lateinit var btnCapture: Button
    private lateinit var btnCancel: Button

    /**
     * startPreview runs only when isTextureReady and cameraDevice are both set. takePhoto requires
     * isCaptureSessionReady, which onConfigured sets, a sent capture clears and a failed save sets
     * again.
     */
    private var isTextureReady = false
    private var isCaptureSessionReady = false

    private var cameraId: String? = null
    private var cameraDevice: CameraDevice? = null
    private var cameraCaptureSession: CameraCaptureSession? = null
    private var previewRequestBuilder: CaptureRequest.Builder? = null

    private var imageReader: ImageReader? = null

    private lateinit var ntpTimeProvider: NtpTimeProvider

    private lateinit var backgroundThread: HandlerThread
    private lateinit var backgroundHandler: Handler

    /**
     * A missing time makes onCreate cancel the activity, but missing coordinates are not checked.
     * They reach the generated container name as 0.0.
     */
    private var initialLat = 0.0
    private var initialLon = 0.0
    private var initialTimeMs = 0L

    private var currentPhotoUri: Uri? = null

    // Имя контейнера, возвращаемое вместе с фото
    private var currentContainerName: String? = null

    private val textureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(
            surface: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            logger.info("CameraActivity", "TextureView ready ($width x $height)")
            // Preview needs both the texture and an open camera. Whichever of this and onOpened
            // arrives last starts it; the lock lets only one of them see both.
            synchronized(this@CameraActivity) {
                isTextureReady = true
                if (cameraDevice != null) {
                    startPreview()
                }
            }
        }

        // Only a log line is written here. Neither the preview surface nor the request is rebuilt
        // for the new size.
        override fun onSurfaceTextureSizeChanged(
            surface: SurfaceTexture,
            width: Int,
            height: Int
        ) {
            logger.debug("CameraActivity", "TextureView size changed: $width x $height")
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            logger.info("CameraActivity", "TextureView destroyed")
            isTextureReady = false
            // Returning true lets the TextureView release the SurfaceTexture.
            return true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
    }

    private val cameraStateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            logger.info("CameraActivity", "Camera opened")
            // This runs on backgroundHandler, while the texture callback runs on the UI thread, so
            // startPreview can be entered from either thread, under the same lock.
            synchronized(this@CameraActivity) {
                cameraDevice = camera
                if (isTextureReady) {
                    startPreview()
                }
            }
        }

        // Unlike onError, a disconnect leaves the activity open. cameraDevice is cleared, so
        // takePhoto and startPreview return early until the camera is opened again.
        override fun onDisconnected(camera: CameraDevice) {
            logger.warn("CameraActivity", "Camera disconnected")
            camera.close()
            cameraDevice = null
        }

        // finish is called without setResult here, so the caller gets the default cancelled
        // result.
        override fun onError(camera: CameraDevice, error: Int) {
            logger.error("CameraActivity", "Camera error: $error")
            camera.close()
            cameraDevice = null
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        ntpTimeProvider = NtpTimeProvider()

        initialLat = intent.getDoubleExtra(EXTRA_LAT, 0.0)
        initialLon = intent.getDoubleExtra(EXTRA_LON, 0.0)
        initialTimeMs = intent.getLongExtra(EXTRA_TIME_MS, 0L)

        logger.info("CameraActivity", "Got extras lat=$initialLat lon=$initialLon timeMs=$initialTimeMs")

        // A zero or negative time ends the activity before any view is bound, the thread is
        // started or the camera is opened.
        if (initialTimeMs <= 0L) {
            Toast.makeText(this, "Ошибка: не передано NTP-время", Toast.LENGTH_SHORT).show()
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        textureView = findViewById(R.id.textureView)
        btnCapture = findViewById(R.id.btnCapture)
        btnCancel = findViewById(R.id.btnCancel)

        btnCapture.setOnClickListener {
            takePhoto()
        }

        btnCancel.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        startBackgroundThread()

        // If the surface already exists, onSurfaceTextureAvailable will not fire for it. Setting
        // the flag here lets onOpened start the preview by itself.
        if (textureView.isAvailable) {
            isTextureReady = true
        }
        textureView.surfaceTextureListener = textureListener

        // setupCamera runs after startBackgroundThread because openCamera posts its callbacks to
        // backgroundHandler.
        setupCamera()
    }

    /**
     * This thread's handler serves the camera state callbacks, the session callbacks, the capture
     * and the ImageReader listener. As a result, onJpegCaptured runs off the UI thread.
     */
    private fun startBackgroundThread() {
        backgroundThread = HandlerThread("CameraBackground")
        backgroundThread.start()
        backgroundHandler = Handler(backgroundThread.looper)
        logger.info("CameraActivity", "Background thread started")
    }

    private fun setupCamera() {
        try {
            if (!hasCameraPermission()) {
                Toast.makeText(this, "Нет разрешения на камеру", Toast.LENGTH_SHORT).show()
                finish()
                return
            }

            val cameraManager = getSystemService(CAMERA_SERVICE) as CameraManager

            // The first ID in cameraIdList whose LENS_FACING is BACK is chosen. With no such
            // camera, id is null and the activity finishes below.
            val id = cameraManager.cameraIdList.firstOrNull { camId ->
                val chars = cameraManager.getCameraCharacteristics(camId)
                chars.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            }

            cameraId = id

            if (cameraId == null) {
                Toast.makeText(this, "Задняя камера не найдена", Toast.LENGTH_SHORT).show()
                finish()
                return
            }

            // The outcome arrives later in cameraStateCallback. A refused permission or a busy
            // camera throws, and the catch below then finishes the activity.
            cameraManager.openCamera(cameraId!!, cameraStateCallback, backgroundHandler)

        } catch (e: Exception) {
            logger.error("CameraActivity", "setupCamera error: ${e.message}", e)
            finish()
        }
    }

    /**
     * Each guard returns silently, because the other of the two callbacks may call again once its
     * half is ready. On success the method stores the preview builder, replaces imageReader and
     * asks for a session. The session is stored only later, in onConfigured.
     */
    private fun startPreview() {
        try {
            val device = cameraDevice ?: return

            if (!isTextureReady) {
                return
            }

            if (!hasCameraPermission()) {
                return
            }

            val surfaceTexture = textureView.surfaceTexture ?: return
            val previewSurface = Surface(surfaceTexture)

            val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(previewSurface)
                set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                )
                set(
                    CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON
                )
            }
            previewRequestBuilder = builder

            val cameraManager = getSystemService(CAMERA_SERVICE) as CameraManager
            // cameraId is set before openCamera is called, and this method runs only after the
            // camera has opened.
            val characteristics = cameraManager.getCameraCharacteristics(cameraId!!)

            val configMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val jpegSizes = configMap?.getOutputSizes(ImageFormat.JPEG)

            // The largest JPEG size by pixel area wins. For example, 4000x3000 (12,000,000) beats
            // 3840x2160 (8,294,400). If the camera lists no JPEG sizes, the preview is never
            // started.
            val bestJpegSize = jpegSizes?.maxByOrNull { it.width * it.height }
            if (bestJpegSize == null) {
                Toast.makeText(this, "Не удалось выбрать размер JPEG", Toast.LENGTH_SHORT).show()
                return
            }

            // maxImages is 1, so each image must be closed before the next capture can be
            // acquired. The listener's finally does this. A reader from an earlier start is closed.
            imageReader?.close()
            imageReader = ImageReader.newInstance(
                bestJpegSize.width,
                bestJpegSize.height,
                ImageFormat.JPEG,
                1
            )

            imageReader?.setOnImageAvailableListener({ reader ->
                val image = reader.acquireLatestImage() ?: return@setOnImageAvailableListener
                try {
                    onJpegCaptured(image)
                } finally {
                    image.close()
                }
            }, backgroundHandler)

            // The reader surface must be part of the session so that a still request can target
            // it. The preview request targets only previewSurface, so preview frames never fill
            // the reader.
            val surfaces = mutableListOf(previewSurface, imageReader!!.surface)

            device.createCaptureSession(
                surfaces,
                object : CameraCaptureSession.StateCallback() {
                    // This runs on backgroundHandler. takePhoto is allowed only once
                    // isCaptureSessionReady is set here.
                    override fun onConfigured(session: CameraCaptureSession) {
                        cameraCaptureSession = session
                        isCaptureSessionReady = true
                        updatePreview()
                    }

                    // The session stays null and isCaptureSessionReady stays false, so any tap on
                    // capture only shows the "not ready" message.
                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        logger.error("CameraActivity", "CaptureSession configure failed")
                        Toast.makeText(
                            this@CameraActivity,
                            "Ошибка конфигурации камеры",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                },
                backgroundHandler
            )
        } catch (e: Exception) {
            logger.error("CameraActivity", "startPreview error: ${e.message}", e)
        }
    }

    /**
     * The request is rebuilt from the saved preview builder. No capture callback is passed,
     * because preview frames need no handling.
     */
    private fun updatePreview() {
        try {
            val request = previewRequestBuilder?.build() ?: return
            cameraCaptureSession?.setRepeatingRequest(request, null, backgroundHandler)
            logger.info("CameraActivity", "Preview started")
        } catch (e: Exception) {
            logger.error("CameraActivity", "updatePreview error: ${e.message}", e)
        }
    }

    /**
     * This is called from the button on the UI thread. The result is not read from the capture
     * callback, which is null. The JPEG comes back through the ImageReader listener set up in
     * startPreview.
     */
    private fun takePhoto() {
        try {
            if (!hasCameraPermission()) return

            if (!isCaptureSessionReady) {
                Toast.makeText(this, "Камера ещё не готова", Toast.LENGTH_SHORT).show()
                return
            }

            val readerSurface = imageReader?.surface
            if (readerSurface == null) {
                Toast.makeText(this, "ImageReader не инициализирован", Toast.LENGTH_SHORT).show()
                return
            }

            val device = cameraDevice ?: return

            // The still request targets only the reader surface, so the repeating preview keeps
            // running during the capture.
            val captureBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                addTarget(readerSurface)

                set(
                    CaptureRequest.CONTROL_MODE,
                    CaptureRequest.CONTROL_MODE_AUTO
                )
                set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                )
                set(
                    CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON
                )
            }

            cameraCaptureSession?.capture(
                captureBuilder.build(),
                null,
                backgroundHandler
            )
            // One capture per screen: a second tap finds the camera not ready
            isCaptureSessionReady = false

        } catch (e: Exception) {
            logger.error("CameraActivity", "takePhoto error: ${e.message}", e)
            Toast.makeText(this, "Ошибка съемки: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * This runs on backgroundHandler inside the reader listener, which closes the image after this
     * returns. A JPEG image carries all its bytes in plane 0, and every remaining byte is copied
     * out before the close.
     */
    private fun onJpegCaptured(image: Image) {
        try {
            val buffer = image.planes[0].buffer
            val jpegBytes = ByteArray(buffer.remaining())
            buffer.get(jpegBytes)

            // The container name and the file name come from the intent's time and coordinates,
            // not from the moment of capture.
            val fileIdGenerator = FileIdGenerator(ntpTimeProvider)

            // containerName на основе initialTimeMs / initialLat / initialLon
            val containerName = fileIdGenerator.generateContainerNameAt(
                timeMs = initialTimeMs,
                latitude = initialLat,
                longitude = initialLon
            )

            // Генерируем displayName файла на основе containerName
            val fileName = fileIdGenerator.generateFileName(containerName)

            val saver = MediaStoreImageSaver(this)
            // The returned URI may be null. finishWithPhoto then reports PHOTO_SAVED as false.
            currentPhotoUri = saver.saveJpegToDcimCCAM(
                displayName = fileName,
                jpegBytes = jpegBytes
            )

            // Сохраняем containerName для передачи в результат
            currentContainerName = containerName

            logger.info(
                "CameraActivity",
                "Saved uri=$currentPhotoUri name=$fileName containerName=$containerName"
            )

            // The result is set and the activity finished from the background thread that
            // delivered the image.
            finishWithPhoto()

        } catch (e: Exception) {
            logger.error("CameraActivity", "onJpegCaptured error: ${e.message}", e)
            // The flag is restored on the UI thread because takePhoto reads it there. The session
            // and preview keep running, so another tap captures again.
            runOnUiThread {
                isCaptureSessionReady = true // the user may try again
                Toast.makeText(
                    this,
                    "Ошибка сохранения фото: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun finishWithPhoto() {
        // A null URI becomes an empty string. PHOTO_SAVED is then false, though the result code is
        // still RESULT_OK.
        val uriStr = currentPhotoUri?.toString().orEmpty()
        val containerName = currentContainerName.orEmpty()

        val intent = Intent().apply {
            // PHOTO_SAVED is derived from the URI string rather than tracked separately.
            putExtra(PHOTO_SAVED, uriStr.isNotBlank())
            putExtra(PHOTO_URI, uriStr)
            putExtra(CONTAINER_NAME, containerName)
        }

        setResult(RESULT_OK, intent)
        logger.info("CameraActivity", "Finish uri=$uriStr containerName=$containerName")
        finish()
    }

    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Each resource is closed in its own try, so one failure does not skip the rest. quitSafely
     * lets messages already queued run, and join waits for the thread to end before the activity
     * is destroyed. If onCreate returned before the thread was created, the property access throws
     * and the catch logs it.
     */
    override fun onDestroy() {
        try { cameraCaptureSession?.close() } catch (_: Exception) {}
        try { cameraDevice?.close() } catch (_: Exception) {}
        try { imageReader?.close() } catch (_: Exception) {}

        try {
            backgroundThread.quitSafely()
            backgroundThread.join()
        } catch (e: Exception) {
            logger.error("CameraActivity", "Error closing background thread: ${e.message}", e)
        }

        super.onDestroy()
    }
}
