// Stand-in for Firebase Remote Config's event d_2 (not served): carries an entry, a lock and a kind.
package com.google.firebase.remoteconfig

class d_2(val a: Any?, val b: Any?, val c: Int)
