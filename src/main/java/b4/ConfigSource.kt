package b4

/** Told of each remote-config parameter that is read, with the value it was read as. */
fun interface ConfigSource {
    fun onParameter(key: String?, value: String?)
}
