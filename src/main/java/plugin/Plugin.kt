/*
 * Turns a capture's JPEG bytes into a result in one of two ways. transform decodes them into a
 * bitmap, and transformToFile writes the bytes unchanged to the capture's output file and returns
 * that file's Uri. Both report failure as ProcessingException, and both are open so that a
 * subclass can replace either one.
 */
package plugin

import android.graphics.BitmapFactory
import android.net.Uri
import camera.ProcessedImage
import camera.ProcessingException
import capture.CaptureConfig
import holders.ImageFileResult
import io.flutter.plugin.common.MethodChannel
import java.io.IOException

/** The pending answer to a Dart method call. */
class CallbackHolder(val result: MethodChannel.Result)

/** Turns a captured JPEG into a picture in memory or into a file. */
open class ImageTransformer
{
    open fun transform(config: CaptureConfig): ProcessedImage
    {
        // decodeByteArray returns null for bytes that are not an image, such as three stray bytes,
        // and that null becomes a ProcessingException.
        val bitmap = BitmapFactory.decodeByteArray(config.data, 0, config.data.size)
            ?: throw ProcessingException("Failed to decode the captured image.", null)
        return ProcessedImage(bitmap)
    }

    open fun transformToFile(config: CaptureConfig): ImageFileResult
    {
        // A capture without an output file fails here with a NullPointerException, before anything
        // is written.
        val file = config.pendingCapture.outputOptions!!
        try
        {
            file.writeBytes(config.data)
        }
        catch (e: IOException)
        {
            throw ProcessingException("Failed to write to ${file.path}", e)
        }
        return ImageFileResult(Uri.fromFile(file))
    }
}
