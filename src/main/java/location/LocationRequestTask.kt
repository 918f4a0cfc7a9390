package location

import android.location.Location
import androidx.exifinterface.media.ExifInterface
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import camera.LiveDataHolder
import continuations.CancellableContinuation
import continuations.PendingState
import holders.ImageFileResult
import observable.ObservableValue
import java.io.IOException

/**
 * Finishes a saved picture once its location is known: the fix, if any, goes into the picture's
 * EXIF, the picture is published on [dataHolder], and the caller is resumed once with true.
 */
class LocationRequestTask(val fileResult: ImageFileResult, val dataHolder: LiveDataHolder, val continuation: CancellableContinuation<Boolean>, val kind: Int) : (Location?) -> Unit
{
    override fun invoke(location: Location?)
    {
        val uri = fileResult.value as Uri
        if (location != null)
        {
            try
            {
                ExifInterface(uri.path!!).run { setGpsInfo(location); saveAttributes() }
            }
            catch (e: IOException)
            {
                e.printStackTrace()
            }
        }
        (dataHolder.liveData as MutableLiveData<ObservableValue>).postValue(ObservableValue(uri))
        if (CancellableContinuation.stateUpdater.get(continuation) is PendingState)
            continuation.resumeWith(Result.success(true))
    }
}
