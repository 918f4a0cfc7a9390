package app.dispatch

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.MutableLiveData
import camera.LiveDataHolder
import camera.ProcessedImage
import capture.*
import com.google.android.gms.location.FusedLocationProviderClient
import continuations.CancellableContinuation
import observable.ObservableValue
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import plugin.ImageTransformer
import scheduling.ExecutorHolder
import settings.CameraSettings
import settings.LocationSettings
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DispatchCaptureTest
{
    val results = ArrayList<Any?>()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val pictures = MutableLiveData<ObservableValue>()
    val file = File(getApplication().cacheDir, "p.jpg")

    fun jpeg(): ByteArray
    {
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.RED)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        ExifInterface(file.path).run { setAttribute(ExifInterface.TAG_MAKE, "Test"); saveAttributes() }
        return file.readBytes().also { file.delete() }
    }

    fun capture(matrix: List<Number>? = null, location: Boolean = false, output: File? = file, staged: Boolean = true): PendingCapture
    {
        val settings = CameraSettings(activity, matrix, List(20) { if (it % 6 == 0) 1 else 0 }, LocationSettings(location), FusedLocationProviderClient(activity))
        val callback = SessionCallback(CancellableContinuation(Continuation(EmptyCoroutineContext) { results += it.getOrThrow() }), settings, LiveDataHolder(pictures))
        val request = CaptureRequestState(CaptureSession(ExecutorHolder.executor(), callback), CaptureStage())
        if (staged)
            request.captureStage.future.complete(Unit)
        return PendingCapture(request, output)
    }

    fun transform(pending: PendingCapture, transformer: ImageTransformer = ImageTransformer(), data: ByteArray = jpeg())
    {
        run(6, transformer, CaptureConfig(pending, data))
        idle()
    }

    @Test
    fun picturesInMemory()
    {
        val pending = capture(output = null)
        transform(pending)
        assertEquals(listOf(true), results)
        assertEquals(8, pending.request.session.callback!!.picture!!.bitmap.width)
        val aborted = capture()
        aborted.request.aborted = true
        run(7, aborted, null)
        assertThrows(IllegalStateException::class.java) { run(8, capture(staged = false), null) }
        assertEquals(listOf(true), results)
    }

    @Test
    fun failuresResumeWithFalse()
    {
        transform(capture(output = null), data = ByteArray(3))
        transform(capture(), object : ImageTransformer() { override fun transformToFile(config: CaptureConfig) = throw OutOfMemoryError() })
        transform(capture(), object : ImageTransformer() { override fun transformToFile(config: CaptureConfig) = throw IllegalStateException() })
        assertEquals(listOf(false, false, false), results)
        assertEquals(listOf("Failed to decode the captured image.", "Processing failed due to low memory.", "Processing failed."),
            ShadowLog.getLogsForTag("H.i").map { it.throwable.message })
        val orphan = CaptureSession(ExecutorHolder.executor(), null)
        assertThrows(IllegalStateException::class.java) { run(11, orphan, null) }
    }

    @Test
    fun savedPictureFilteredWithExifKept()
    {
        transform(capture())
        val saved = file.readBytes()
        transform(capture(List(20) { if (it % 6 == 0) 1 else 0 }))
        assertArrayEquals(saved, file.readBytes())
        // Red goes to blue.
        transform(capture(List(20) { if (it == 10 || it == 18) 1.0 else 0 }))
        assertEquals(Color.BLUE or 0x0f0f0f, BitmapFactory.decodeFile(file.path).getPixel(4, 4) or 0x0f0f0f)
        assertEquals("Test", ExifInterface(file.path).getAttribute(ExifInterface.TAG_MAKE))
        assertEquals(listOf(true, true, true), results)
        assertNull(pictures.value)
    }

    @Test
    fun locationAddedWhenEnabledAndPermitted()
    {
        transform(capture(location = true))
        assertNull(ExifInterface(file.path).latLong)
        assertEquals(file.path, (pictures.value!!.value as android.net.Uri).path)
        shadowOf(getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.5; longitude = 2.25 }
        shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        transform(capture(location = true))
        assertEquals(48.5, ExifInterface(file.path).latLong!![0], 1e-4)
        assertEquals(listOf(true, true), results)
    }
}
