// Stand-in for Firebase Remote Config's internals: ConfigContainer holds fetched values by key, ConfigGetParameterHandler tells a listener of each read.
package com.google.firebase.remoteconfig.internal

import b4.ConfigSource

class ConfigContainer(@JvmField val configs: Map<String, String>)

object ConfigGetParameterHandler {
    // The value the key was read as; null when the container lacks it.
    fun callListener(listener: ConfigSource, key: String?, container: ConfigContainer) = listener.onParameter(key, container.configs[key])
}
