package V

import H.ExecutorHandle
import P0.AudioCallback
import S.StreamCallback
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import androidx.annotation.RequiresApi
import java.util.concurrent.atomic.AtomicBoolean
import u.AudioStates

/** An audio source: its state, and the executor and callback it reports on. */
class AudioStreamHolder(@JvmField var state: AudioStates.State?) {
    @JvmField var executor: ExecutorHandle? = null
    @JvmField var callback: AudioCallback? = null
}

class AudioStreamOwner(@JvmField val stream: AudioStream)

/** Mono 16-bit audio read at [sampleRate]; [callback] is told on [executor] when it is silenced. */
class AudioStream(private val sampleRate: Int) {
    @JvmField val started = AtomicBoolean()
    @JvmField var callback: StreamCallback? = null
    @JvmField var executor: ExecutorHandle? = null
    @JvmField var recordingCallback: RecordingCallback? = null
    lateinit var audioRecord: AudioRecord

    // The record is made on first need, so a stream never used holds none.
    fun prepare() {
        if (::audioRecord.isInitialized) return
        val size = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
    }
}

/** Tells the stream's callback whether the system silenced the stream's own recording. */
@RequiresApi(29)
class RecordingCallback(private val stream: AudioStream) : AudioManager.AudioRecordingCallback() {
    override fun onRecordingConfigChanged(configs: List<AudioRecordingConfiguration>) {
        val id = stream.audioRecord.audioSessionId
        for (config in configs) {
            if (config.clientAudioSessionId != id) continue
            val callback = stream.callback ?: return
            stream.executor?.execute { callback.onSilenced(config.isClientSilenced) }
        }
    }
}
