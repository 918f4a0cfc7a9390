// Stand-in for an obfuscated Crashlytics concurrency lambda class: kind 2 is the no-op callback handed to a surface sync group.
package com.google.firebase.crashlytics.internal.concurrency

class NoOpCallback(private val kind: Int) : Runnable {
    override fun run() {}
}
