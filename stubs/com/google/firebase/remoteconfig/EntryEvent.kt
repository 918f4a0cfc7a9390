// Stand-in for an obfuscated Firebase Remote Config event class (not served): carries an entry, a lock and a kind.
package com.google.firebase.remoteconfig

class EntryEvent(val entry: Any?, val lock: Any?, val kind: Int)
