package W

import android.media.AudioManager
import android.media.AudioRecord
import androidx.annotation.RequiresApi
import java.util.concurrent.Executor

@RequiresApi(29)
object AudioRecordApi {
    fun registerCallback(record: AudioRecord, executor: Executor, callback: AudioManager.AudioRecordingCallback?) =
        record.registerAudioRecordingCallback(executor, callback!!)

    fun unregisterCallback(record: AudioRecord, callback: AudioManager.AudioRecordingCallback) =
        record.unregisterAudioRecordingCallback(callback)
}
