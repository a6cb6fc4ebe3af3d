// Camera stand-in: the device's back camera and display, which Robolectric's camera2 shadows only
// open. It does the device's part and no more: the display gives a TextureView its SurfaceTexture,
// and a still capture aimed at an ImageReader's surface hands that reader one JPEG image, as the
// camera HAL would. The picture it sees is the JPEG file named by -Dccam.camera=<path>, else a
// small JPEG it makes at each capture, each one another picture. Its shadows are registered in
// robolectric.properties, for the start and the tests alike.
package com.ralvirix.stubs

import android.app.Application
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.util.Size
import android.view.Surface
import android.view.TextureView
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.WeakHashMap
import javax.imageio.ImageIO
import kotlin.random.Random

object CameraStandIn {
    /** The size of the JPEGs the camera takes. */
    val jpegSize = Size(640, 480)

    /** Adds the device's back camera "0", taking JPEGs of [jpegSize]. */
    fun install(app: Application) {
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        // Only these two keys are set, with one JPEG size; a real back camera also reports keys
        // such as SENSOR_ORIENTATION and sizes for preview surfaces.
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(StreamConfigurationMap.HAL_PIXEL_FORMAT_BLOB, jpegSize).build())
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", back)
    }

    /** What the camera sees at this capture: the file of -Dccam.camera, else a new picture. */
    fun picture(): ByteArray = System.getProperty("ccam.camera")?.let { File(it).readBytes() }
        ?: ByteArrayOutputStream().also { out ->
            val picture = BufferedImage(jpegSize.width, jpegSize.height, BufferedImage.TYPE_INT_RGB)
            picture.createGraphics().apply {
                color = Color(Random.nextInt(0x1000000)); fillRect(0, 0, jpegSize.width, jpegSize.height)
                color = Color(Random.nextInt(0x1000000)); fillOval(Random.nextInt(400), Random.nextInt(300), 240, 180)
                dispose()
            }
            ImageIO.write(picture, "jpg", out)
        }.toByteArray()
}

/** The display: once a TextureView is attached and laid out, it gets its SurfaceTexture and its listener hears of it. */
@Implements(TextureView::class)
class CameraStandInTextureView : ShadowTextureView() {
    @RealObject private lateinit var view: TextureView

    @ForType(TextureView::class)
    private interface TextureViewReflector { @Direct fun onAttachedToWindow() }

    @Implementation
    protected fun onAttachedToWindow() {
        reflector(TextureViewReflector::class.java, view).onAttachedToWindow()
        // Android makes this SurfaceTexture only when the view is first drawn in a
        // hardware-accelerated window; here it comes on the next looper turn after attach, unless
        // the view already has one or was detached.
        view.post {
            if (view.isAvailable || !view.isAttachedToWindow) return@post
            val texture = SurfaceTexture(false)
            view.setSurfaceTexture(texture)
            view.surfaceTextureListener?.onSurfaceTextureAvailable(texture, view.width, view.height)
        }
    }
}

/** The capture session: a still capture that targets an ImageReader's surface hands that reader a JPEG. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class CameraStandInSession : ShadowCameraCaptureSessionImpl() {
    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        // Each ImageReader target gets its JPEG at once, whatever the reader's format, whereas a
        // real camera fills each target later, in that target's own format.
        request.targets.forEach { CameraStandInImageReader.of(it)?.deliver(CameraStandIn.picture()) }
        return super.capture(request, callback, handler)
    }
}

/** An ImageReader fed by the camera: each JPEG is an Image whose single plane holds the file. */
@Implements(ImageReader::class)
class CameraStandInImageReader : ShadowImageReader() {
    @RealObject private lateinit var reader: ImageReader
    private val frames = ArrayDeque<ByteArray>()
    private var acquired = 0

    companion object {
        private val readers = WeakHashMap<Surface, ImageReader>()

        fun of(surface: Surface): CameraStandInImageReader? =
            synchronized(readers) { readers[surface] }?.let { Shadow.extract(it) }
    }

    @Implementation
    override fun nativeGetSurface(): Surface = super.nativeGetSurface().also { synchronized(readers) { readers[it] = reader } }

    /** The camera's part: queues the JPEG and tells the reader's listener, on its handler. */
    fun deliver(jpeg: ByteArray) {
        synchronized(frames) { frames.addLast(jpeg) }
        ReflectionHelpers.callStaticMethod<Unit>(ImageReader::class.java, "postEventFromNative",
            ReflectionHelpers.ClassParameter.from(Any::class.java, WeakReference(reader)))
    }

    @Implementation
    protected fun acquireLatestImage(): Image? = synchronized(frames) {
        val jpeg = frames.removeLastOrNull() ?: return null
        frames.clear()
        check(acquired < reader.maxImages) { "maxImages (${reader.maxImages}) has already been acquired, call #close before acquiring more." }
        acquired++
        JpegImage(jpeg)
    }

    private inner class JpegImage(jpeg: ByteArray) : Image() {
        private val timestamp = System.nanoTime()
        private val plane = object : Plane() {
            private val buffer = ByteBuffer.wrap(jpeg).asReadOnlyBuffer()
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = buffer
        }
        private var closed = false

        override fun getFormat() = ImageFormat.JPEG
        /**
         * These are the reader's size even when a -Dccam.camera file has another, whereas a real
         * capture's JPEG is taken at the reader's size.
         */
        override fun getWidth() = reader.width
        override fun getHeight() = reader.height
        override fun getTimestamp() = timestamp
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = arrayOf(plane)
        override fun close() = synchronized(frames) { if (!closed) { closed = true; acquired-- } }
    }
}
