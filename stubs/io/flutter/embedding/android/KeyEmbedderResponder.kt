// Stand-in for the Flutter embedding's key responders: KeyEmbedderResponder keeps which physical keys are down, as it tells the framework; KeyboardMap pairs keys.
package io.flutter.embedding.android

import android.view.KeyEvent

class KeyEmbedderResponder {
    /** Logical key by physical key, for each key held down. */
    @JvmField val pressing = HashMap<Long, Long>()

    companion object {
        // Synthesizes the pair's key going down or up, as the event does.
        fun synthesizeKey(responder: KeyEmbedderResponder, pair: KeyboardMap.KeyPair, event: KeyEvent) {
            if (event.action == KeyEvent.ACTION_DOWN) responder.pressing[pair.physicalKey] = pair.logicalKey else responder.pressing.remove(pair.physicalKey)
        }
    }
}

class KeyboardMap {
    class KeyPair(@JvmField val physicalKey: Long, @JvmField val logicalKey: Long)
}
