package I2

import java.nio.ByteBuffer

interface LoadListener {
    fun onLoaded(font: ByteBuffer)

    fun onFailure(e: Throwable)
}
